// Stand-in of the game for this project: not the real game code.
package net.minecraft.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

/** The one client instance: its render buffers, level renderer, entity renderers and resources. */
public class Minecraft implements AccessorRenderBuffersHolder.OfMinecraft {
	private static Minecraft instance;

	public final LevelRenderer f_91060_;
	private RenderBuffers renderBuffers;
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final ResourceManager resourceManager = new ResourceManager();

	/**
	 * This constructor takes no arguments and builds only these few objects, unlike the game's,
	 * which takes a launch configuration.
	 */
	public Minecraft() {
		this.renderBuffers = new RenderBuffers();
		this.f_91060_ = new LevelRenderer(this.renderBuffers);
		instance = this;
	}

	public static Minecraft m_91087_() {
		return instance;
	}

	public EntityRenderDispatcher m_91290_() {
		return this.entityRenderDispatcher;
	}

	public ResourceManager m_91098_() {
		return this.resourceManager;
	}

	public RenderBuffers m_91269_() {
		return this.renderBuffers;
	}

	@Override
	public RenderBuffers epicfight$getRenderBuffers() {
		return this.renderBuffers;
	}

	@Override
	public void epicfight$setRenderBuffers(RenderBuffers value) {
		this.renderBuffers = value;
	}
}
