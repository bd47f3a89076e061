// Stand-in of the game for this project: not the real game code.
package net.minecraftforge.client;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Where items may change how their armor is drawn. */
public class ForgeHooksClient {
	/** No item here names a sheet of its own, so the default sheet stands. */
	public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot, @Nullable String type) {
		return defaultTexture;
	}

	/** The item's own armor model, posed and shown like the default one, or the default model. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel) {
		if (stack.m_41720_() instanceof ArmorItem armor && armor.getArmorModel() != null) {
			Model own = armor.getArmorModel();

			if (own instanceof HumanoidModel humanoid) {
				((HumanoidModel) defaultModel).m_102872_(humanoid);
				humanoid.f_102808_.f_104207_ = defaultModel.f_102808_.f_104207_;
				humanoid.f_102809_.f_104207_ = defaultModel.f_102809_.f_104207_;
				humanoid.f_102810_.f_104207_ = defaultModel.f_102810_.f_104207_;
				humanoid.f_102811_.f_104207_ = defaultModel.f_102811_.f_104207_;
				humanoid.f_102812_.f_104207_ = defaultModel.f_102812_.f_104207_;
				humanoid.f_102813_.f_104207_ = defaultModel.f_102813_.f_104207_;
				humanoid.f_102814_.f_104207_ = defaultModel.f_102814_.f_104207_;
			}

			return own;
		}

		return defaultModel;
	}
}
