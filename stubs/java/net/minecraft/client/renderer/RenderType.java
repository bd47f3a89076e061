// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * How geometry is drawn: a named vertex format, primitive mode and state. The texture-taking factories give
 * one instance per texture, so the same call twice gives the same type.
 */
public abstract class RenderType extends RenderStateShard {
	private static final Map<String, RenderType> MADE = new HashMap<>();

	private final VertexFormat format;
	private final VertexFormat.Mode mode;

	protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
		super(name);
		this.format = format;
		this.mode = mode;
	}

	public VertexFormat m_110508_() {
		return this.format;
	}

	public VertexFormat.Mode m_173186_() {
		return this.mode;
	}

	public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
		return new CompositeRenderType(name, format, mode, state);
	}

	private static RenderType entityType(String name, ResourceLocation texture) {
		return MADE.computeIfAbsent(name + "/" + texture, key -> m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
				CompositeState.m_110628_().m_173290_(new RenderStateShard.TextureStateShard(texture)).m_110691_(true)));
	}

	/** Entities whose texture is cut out, both sides drawn. */
	public static RenderType m_110458_(ResourceLocation texture) {
		return entityType("entity_cutout_no_cull", texture);
	}

	/** Entities whose texture blends. */
	public static RenderType m_110470_(ResourceLocation texture) {
		return entityType("entity_translucent", texture);
	}

	/** Worn armor, cut out, both sides drawn. */
	public static RenderType m_110431_(ResourceLocation texture) {
		return entityType("armor_cutout_no_cull", texture);
	}

	public static final class CompositeRenderType extends RenderType {
		public final CompositeState f_110511_;

		CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
			super(name, format, mode);
			this.f_110511_ = state;
		}

		@Override
		public String toString() {
			return "RenderType[" + this.f_110133_ + ":" + this.f_110511_ + "]";
		}
	}

	/** The state a composite type sets up; only the texture is kept here. */
	public static final class CompositeState {
		public final RenderStateShard.EmptyTextureStateShard f_110576_;

		private CompositeState(RenderStateShard.EmptyTextureStateShard texture) {
			this.f_110576_ = texture;
		}

		public static Builder m_110628_() {
			return new Builder();
		}

		@Override
		public String toString() {
			return "CompositeState[" + this.f_110576_ + "]";
		}

		public static final class Builder {
			private RenderStateShard.EmptyTextureStateShard texture = new RenderStateShard.EmptyTextureStateShard();

			public Builder m_173290_(RenderStateShard.EmptyTextureStateShard texture) {
				this.texture = texture;
				return this;
			}

			public CompositeState m_110691_(boolean outline) {
				return new CompositeState(this.texture);
			}
		}
	}
}
