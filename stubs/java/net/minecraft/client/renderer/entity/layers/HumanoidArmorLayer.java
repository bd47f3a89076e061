// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

import yesman.epicfight.mixin.client.MixinRenderLayer;

/**
 * Draws the worn armor: for each armor slot holding armor made for it, the parent model's pose is copied
 * into the armor model (the inner one for legs), the slot's parts are shown, and the model is drawn with the
 * armor sheet, tinted for dyed leather and followed by its overlay sheet.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> implements MixinRenderLayer {
	private final A innerModel;
	private final A outerModel;

	public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
		super(renderer);
		this.innerModel = innerModel;
		this.outerModel = outerModel;
	}

	@Override
	public EntityModel<?> epicfight$getParentModel() {
		return this.m_117386_();
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		this.renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.CHEST, packedLight, this.outerModel);
		this.renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.LEGS, packedLight, this.innerModel);
		this.renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.FEET, packedLight, this.outerModel);
		this.renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.HEAD, packedLight, this.outerModel);
	}

	private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffer, T entity, EquipmentSlot slot, int packedLight, A model) {
		ItemStack stack = entity.m_6844_(slot);

		if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) {
			return;
		}

		this.m_117386_().m_102872_(model);
		this.setPartVisibility(model, slot);
		Model drawn = ForgeHooksClient.getArmorModel(entity, stack, slot, model);

		if (armor instanceof DyeableLeatherItem dyeable) {
			int color = dyeable.m_41121_(stack);
			float red = (color >> 16 & 0xFF) / 255.0F;
			float green = (color >> 8 & 0xFF) / 255.0F;
			float blue = (color & 0xFF) / 255.0F;
			this.renderModel(poseStack, buffer, packedLight, drawn, red, green, blue, this.getArmorResource(entity, stack, slot, null));
			this.renderModel(poseStack, buffer, packedLight, drawn, 1.0F, 1.0F, 1.0F, this.getArmorResource(entity, stack, slot, "overlay"));
		} else {
			this.renderModel(poseStack, buffer, packedLight, drawn, 1.0F, 1.0F, 1.0F, this.getArmorResource(entity, stack, slot, null));
		}
	}

	private void renderModel(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Model model, float red, float green, float blue, ResourceLocation sheet) {
		// Draws through the plain armor cutout buffer and nothing else, so enchanted armor never
		// shows a glint here; the game's armor layer instead wraps this buffer with the item
		// renderer's armor foil buffer whenever the stack has foil, adding the glint over the
		// sheet.
		model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110431_(sheet)), packedLight, OverlayTexture.f_118083_, red, green, blue, 1.0F);
	}

	protected void setPartVisibility(A model, EquipmentSlot slot) {
		model.m_8009_(false);

		switch (slot) {
			case HEAD -> {
				model.f_102808_.f_104207_ = true;
				model.f_102809_.f_104207_ = true;
			}
			case CHEST -> {
				model.f_102810_.f_104207_ = true;
				model.f_102811_.f_104207_ = true;
				model.f_102812_.f_104207_ = true;
			}
			case LEGS -> {
				model.f_102810_.f_104207_ = true;
				model.f_102813_.f_104207_ = true;
				model.f_102814_.f_104207_ = true;
			}
			case FEET -> {
				model.f_102813_.f_104207_ = true;
				model.f_102814_.f_104207_ = true;
			}
			default -> {
			}
		}
	}

	/** The armor sheet: layer 2 for legs, layer 1 otherwise, with an optional type suffix such as "overlay". */
	public ResourceLocation getArmorResource(Entity entity, ItemStack stack, EquipmentSlot slot, @Nullable String type) {
		String material = ((ArmorItem) stack.m_41720_()).m_40401_().m_6082_();
		String domain = "minecraft";
		int colon = material.indexOf(':');

		if (colon >= 0) {
			domain = material.substring(0, colon);
			material = material.substring(colon + 1);
		}

		String sheet = String.format(java.util.Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png", domain, material, slot == EquipmentSlot.LEGS ? 2 : 1, type == null ? "" : "_" + type);
		return new ResourceLocation(ForgeHooksClient.getArmorTexture(entity, stack, sheet, slot, type));
	}
}
