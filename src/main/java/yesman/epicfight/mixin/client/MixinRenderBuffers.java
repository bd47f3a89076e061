/*
 * While OffscreenCapture holds a redirect, every RenderBuffers instance hands out the capture's
 * buffer source, so vanilla draws fetched through it land in the capture.
 */
package yesman.epicfight.mixin.client;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.client.model.rebake.OffscreenCapture;

/**
 * Returns the {@link OffscreenCapture} buffer source from {@code RenderBuffers#bufferSource} while a capture
 * redirect is set.
 */
@Mixin(RenderBuffers.class)
public class MixinRenderBuffers {
	/**
	 * Runs at HEAD and is cancellable, so setting a return value skips the original body.
	 */
	@Inject(method = "bufferSource", at = @At("HEAD"), cancellable = true)
	private void epicfight$redirectToOffscreenCapture(CallbackInfoReturnable<MultiBufferSource.BufferSource> cir) {
		MultiBufferSource.BufferSource redirect = OffscreenCapture.redirect();

		// With no redirect the callback does nothing and vanilla's own source is returned.
		if (redirect != null) {
			cir.setReturnValue(redirect);
		}
	}
}
