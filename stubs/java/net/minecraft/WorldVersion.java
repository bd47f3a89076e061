// Stand-in of the game for this project: not the real game code.
package net.minecraft;

import java.util.Map;

import net.minecraft.server.packs.PackType;

/** The running game's version: its name and the pack format of each pack type. */
public class WorldVersion {
	private final String name;
	private final Map<PackType, Integer> packFormats;

	WorldVersion(String name, Map<PackType, Integer> packFormats) {
		this.name = name;
		this.packFormats = packFormats;
	}

	public String getName() {
		return this.name;
	}

	public int m_264084_(PackType type) {
		return this.packFormats.get(type);
	}
}
