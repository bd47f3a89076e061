// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/** Finds the renderer of an entity; here only players have one, by skin model name. */
public class EntityRenderDispatcher {
	private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();

	public void registerPlayer(String modelName, EntityRenderer<? extends AbstractClientPlayer> renderer) {
		this.playerRenderers.put(modelName, renderer);
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
		return entity instanceof AbstractClientPlayer player ? (EntityRenderer<? super T>) this.playerRenderers.get(player.m_108564_()) : null;
	}
}
