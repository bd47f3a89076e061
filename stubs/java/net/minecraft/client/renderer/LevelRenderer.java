// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

/** Draws the level; holds the render buffers it was made with (the mod's accessor mixin is woven in). */
public class LevelRenderer implements AccessorRenderBuffersHolder.OfLevelRenderer {
	private RenderBuffers renderBuffers;

	public LevelRenderer(RenderBuffers renderBuffers) {
		this.renderBuffers = renderBuffers;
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
