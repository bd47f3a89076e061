// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
	/** Undyed leather's brown. */
	int DEFAULT_LEATHER_COLOR = 0xA06540;

	default int m_41121_(ItemStack stack) {
		return stack.dyeColor() < 0 ? DEFAULT_LEATHER_COLOR : stack.dyeColor();
	}

	default void m_41115_(ItemStack stack, int color) {
		stack.setDyeColor(color);
	}
}
