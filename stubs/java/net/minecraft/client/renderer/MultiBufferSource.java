// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out a vertex consumer for each render type. */
public interface MultiBufferSource {
	VertexConsumer m_6299_(RenderType renderType);

	/**
	 * Keeps one builder per render type: the fixed ones given, the others made on first request. The
	 * stand-in has no GPU, so a batch end uploads nothing and what was drawn stays readable.
	 */
	class BufferSource implements MultiBufferSource {
		protected final Map<RenderType, BufferBuilder> f_109905_;

		/** The shared builder is not needed: every type gets a builder of its own. */
		protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
			this.f_109905_ = new LinkedHashMap<>(fixedBuffers);
		}

		public static BufferSource m_109898_(BufferBuilder builder) {
			return new BufferSource(builder, Map.of());
		}

		@Override
		public VertexConsumer m_6299_(RenderType renderType) {
			return this.f_109905_.computeIfAbsent(renderType, type -> new BufferBuilder(256));
		}

		/** Every builder handed out so far, by render type, in first-request order. */
		public Map<RenderType, BufferBuilder> buffers() {
			return this.f_109905_;
		}

		/** Ends every batch: nothing to upload here. */
		public void m_109911_() {
		}

		/** Ends one type's batch: nothing to upload here. */
		public void m_109912_(RenderType renderType) {
		}
	}
}
