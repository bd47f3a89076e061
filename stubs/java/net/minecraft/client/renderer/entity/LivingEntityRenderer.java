// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity with its model. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
	protected M f_115290_;

	protected LivingEntityRenderer(M model) {
		this.f_115290_ = model;
	}

	@Override
	public M m_7200_() {
		return this.f_115290_;
	}
}
