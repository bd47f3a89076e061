// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/** Finds the renderer of an entity: players by skin model name, the rest by class. */
public class EntityRenderDispatcher {
	private final Map<Class<?>, EntityRenderer<?>> renderers = new HashMap<>();
	private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();

	public <T extends Entity> void register(Class<T> type, EntityRenderer<? super T> renderer) {
		this.renderers.put(type, renderer);
	}

	public void registerPlayer(String modelName, EntityRenderer<? extends AbstractClientPlayer> renderer) {
		this.playerRenderers.put(modelName, renderer);
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
		if (entity instanceof AbstractClientPlayer player && this.playerRenderers.containsKey(player.m_108564_())) {
			return (EntityRenderer<? super T>) this.playerRenderers.get(player.m_108564_());
		}

		for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
			EntityRenderer<?> renderer = this.renderers.get(type);

			if (renderer != null) {
				return (EntityRenderer<? super T>) renderer;
			}
		}

		return null;
	}
}
