// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraftforge.fml.loading.MixinWeaving;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The client's buffers; everything drawn on screen goes through its buffer source. */
public class RenderBuffers {
	private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.BufferSource.m_109898_(new BufferBuilder(256));

	/** The buffer source, unless a woven HEAD handler returns another one. */
	public MultiBufferSource.BufferSource bufferSource() {
		CallbackInfoReturnable<MultiBufferSource.BufferSource> callback = MixinWeaving.atHead(RenderBuffers.class, "bufferSource");

		if (callback.isCancelled()) {
			return callback.getReturnValue();
		}

		return this.bufferSource;
	}
}
