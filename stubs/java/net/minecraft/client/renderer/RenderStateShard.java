// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** One named piece of render state. */
public abstract class RenderStateShard {
	protected final String f_110133_;

	protected RenderStateShard(String name) {
		this.f_110133_ = name;
	}

	@Override
	public String toString() {
		return this.f_110133_;
	}

	/** No texture bound. */
	public static class EmptyTextureStateShard extends RenderStateShard {
		public EmptyTextureStateShard() {
			this("no_texture");
		}

		protected EmptyTextureStateShard(String name) {
			super(name);
		}
	}

	/** One texture bound. */
	public static class TextureStateShard extends EmptyTextureStateShard {
		public final Optional<ResourceLocation> f_110328_;

		public TextureStateShard(ResourceLocation texture) {
			super("texture[" + texture + "]");
			this.f_110328_ = Optional.of(texture);
		}
	}
}
