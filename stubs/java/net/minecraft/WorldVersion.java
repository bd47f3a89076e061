// Stand-in of the game for this project: not the real game code.
package net.minecraft;

import java.util.Map;

import net.minecraft.server.packs.PackType;

/** The running game's version: the pack format of each pack type. */
public class WorldVersion {
	private final Map<PackType, Integer> packFormats;

	WorldVersion(Map<PackType, Integer> packFormats) {
		this.packFormats = packFormats;
	}

	public int m_264084_(PackType type) {
		return this.packFormats.get(type);
	}
}
