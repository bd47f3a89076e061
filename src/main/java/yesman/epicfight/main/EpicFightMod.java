/*
 * Holds the mod id and a shared SLF4J logger named by that id.
 */
package yesman.epicfight.main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EpicFightMod {
	public static final String MODID = "epicfight";
	public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

	private EpicFightMod() {
	}
}
