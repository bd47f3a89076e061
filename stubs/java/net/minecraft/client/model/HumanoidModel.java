// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.model;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** A head, a hat, a body, two arms and two legs, taken from a root part's children. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
	public final ModelPart f_102808_;
	public final ModelPart f_102809_;
	public final ModelPart f_102810_;
	public final ModelPart f_102811_;
	public final ModelPart f_102812_;
	public final ModelPart f_102813_;
	public final ModelPart f_102814_;
	public ArmPose f_102815_ = ArmPose.EMPTY;
	public ArmPose f_102816_ = ArmPose.EMPTY;
	public boolean f_102817_;

	public HumanoidModel(ModelPart root) {
		this.f_102808_ = root.m_171324_("head");
		this.f_102809_ = root.m_171324_("hat");
		this.f_102810_ = root.m_171324_("body");
		this.f_102811_ = root.m_171324_("right_arm");
		this.f_102812_ = root.m_171324_("left_arm");
		this.f_102813_ = root.m_171324_("right_leg");
		this.f_102814_ = root.m_171324_("left_leg");
	}

	/**
	 * The player-shaped part tree grown by {@code inflation} on every side: wide (4 wide) or slim (3 wide)
	 * arms. A 64-high sheet is a skin, whose left limbs have their own texels; on a 32-high sheet (armor) the
	 * left limbs mirror the right ones.
	 */
	public static ModelPart createMesh(float inflation, boolean slim, int textureHeight) {
		// Unlike the game's createMesh, which returns a mesh definition still to be baked and
		// leaves slim arms to the player model, this builds finished parts directly.
		boolean skin = textureHeight == 64;
		float armWidth = slim ? 3.0F : 4.0F;
		float armY = slim ? 2.5F : 2.0F;
		ImmutableMap.Builder<String, ModelPart> parts = ImmutableMap.builder();
		parts.put("head", part(0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, inflation, false, textureHeight, PartPose.f_171404_));
		parts.put("hat", part(32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, inflation + 0.5F, false, textureHeight, PartPose.f_171404_));
		parts.put("body", part(16, 16, -4.0F, 0.0F, -2.0F, 8, 12, 4, inflation, false, textureHeight, PartPose.f_171404_));
		parts.put("right_arm", part(40, 16, slim ? -2.0F : -3.0F, -2.0F, -2.0F, armWidth, 12, 4, inflation, false, textureHeight, PartPose.m_171419_(-5.0F, armY, 0.0F)));
		parts.put("left_arm", skin ? part(32, 48, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, inflation, false, textureHeight, PartPose.m_171419_(5.0F, armY, 0.0F))
				: part(40, 16, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, inflation, true, textureHeight, PartPose.m_171419_(5.0F, armY, 0.0F)));
		parts.put("right_leg", part(0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, inflation, false, textureHeight, PartPose.m_171419_(-1.9F, 12.0F, 0.0F)));
		parts.put("left_leg", skin ? part(16, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, inflation, false, textureHeight, PartPose.m_171419_(1.9F, 12.0F, 0.0F))
				: part(0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, inflation, true, textureHeight, PartPose.m_171419_(1.9F, 12.0F, 0.0F)));
		return new ModelPart(List.of(), parts.build());
	}

	private static ModelPart part(int texU, int texV, float x, float y, float z, float width, float height, float depth, float inflation, boolean mirror, int textureHeight, PartPose pose) {
		ModelPart part = new ModelPart(List.of(new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, inflation, mirror, 64.0F, textureHeight)), new java.util.LinkedHashMap<>());
		part.m_233560_(pose);
		part.m_171322_(pose);
		return part;
	}

	/** Head looks along yaw and pitch; arms and legs swing with the walk, arms bob with age. */
	@Override
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// This pose set-up ignores arm poses, crouching, riding, swimming and the attack swing,
		// all of which the game's humanoid set-up applies.
		this.f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
		this.f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
		this.f_102810_.f_104204_ = 0.0F;
		this.f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
		this.f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
		this.f_102811_.f_104205_ = 0.0F;
		this.f_102812_.f_104205_ = 0.0F;
		this.f_102813_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
		this.f_102814_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
		this.f_102813_.f_104204_ = 0.0F;
		this.f_102814_.f_104204_ = 0.0F;
		float bob = Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
		float sway = Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
		this.f_102811_.f_104205_ += bob;
		this.f_102812_.f_104205_ -= bob;
		this.f_102811_.f_104203_ += sway;
		this.f_102812_.f_104203_ -= sway;
		this.f_102809_.m_104315_(this.f_102808_);
	}

	/** Copies the model state and every part's transform into another humanoid model. */
	public void m_102872_(HumanoidModel<T> other) {
		super.m_102624_(other);
		other.f_102815_ = this.f_102815_;
		other.f_102816_ = this.f_102816_;
		other.f_102817_ = this.f_102817_;
		other.f_102808_.m_104315_(this.f_102808_);
		other.f_102809_.m_104315_(this.f_102809_);
		other.f_102810_.m_104315_(this.f_102810_);
		other.f_102811_.m_104315_(this.f_102811_);
		other.f_102812_.m_104315_(this.f_102812_);
		other.f_102813_.m_104315_(this.f_102813_);
		other.f_102814_.m_104315_(this.f_102814_);
	}

	public void m_8009_(boolean visible) {
		for (ModelPart part : this.parts()) {
			part.f_104207_ = visible;
		}
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
		// All seven parts are drawn at full size with no separate head scaling for young models,
		// unlike the game's humanoid model.
		for (ModelPart part : this.parts()) {
			part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
		}
	}

	private ModelPart[] parts() {
		return new ModelPart[] { this.f_102808_, this.f_102809_, this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_ };
	}

	public enum ArmPose {
		EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
	}
}
