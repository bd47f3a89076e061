package yesman.epicfight.client.renderer.patched.layer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/** Worn items drawn on the mod's armature. */
public final class WearableItemLayer {
	private WearableItemLayer() {
	}

	/**
	 * The armor sheet of the stack for the slot, {@code <ns>:textures/models/armor/<material>_layer_<1|2>[_<type>].png}
	 * (layer 2 for legs) as items may change it, or null when the stack is not armor.
	 */
	@Nullable
	public static ResourceLocation getArmorResource(Entity entity, ItemStack stack, EquipmentSlot slot, @Nullable String type) {
		if (!(stack.m_41720_() instanceof ArmorItem armor)) {
			return null;
		}

		String material = armor.m_40401_().m_6082_();
		String namespace = "minecraft";
		int colon = material.indexOf(':');

		if (colon >= 0) {
			namespace = material.substring(0, colon);
			material = material.substring(colon + 1);
		}

		String sheet = String.format(java.util.Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png", namespace, material, slot == EquipmentSlot.LEGS ? 2 : 1, type == null ? "" : "_" + type);
		return new ResourceLocation(ForgeHooksClient.getArmorTexture(entity, stack, sheet, slot, type));
	}
}
