// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

public interface ArmorMaterial {
	/** The name armor sheets are found by, optionally namespaced ("iron", "mymod:steel"). */
	String m_6082_();
}
