/*
 * Casting a RenderLayer to this Mixin invoker interface gives access to its parent entity model.
 */
package yesman.epicfight.mixin.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code RenderLayer#getParentModel()}.
 */
@Mixin(RenderLayer.class)
public interface MixinRenderLayer {
	@Invoker("getParentModel")
	EntityModel<?> epicfight$getParentModel();
}
