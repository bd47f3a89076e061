// Stand-in of the game for this project: not the real game code.
package net.minecraft;

import java.util.Map;

import net.minecraft.server.packs.PackType;

public class SharedConstants {
	private static final WorldVersion CURRENT = new WorldVersion(Map.of(PackType.CLIENT_RESOURCES, 15, PackType.SERVER_DATA, 15));

	public static WorldVersion m_183709_() {
		return CURRENT;
	}
}
