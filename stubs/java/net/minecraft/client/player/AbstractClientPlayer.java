// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.player;

import net.minecraft.world.entity.LivingEntity;

/** A player seen by the client, with the skin model it wears: "default" or "slim". */
public class AbstractClientPlayer extends LivingEntity {
	private final String modelName;

	public AbstractClientPlayer(String modelName) {
		this.modelName = modelName;
	}

	public String m_108564_() {
		return this.modelName;
	}
}
