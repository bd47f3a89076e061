// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

import javax.annotation.Nullable;

/** One item in a slot, with its dye colour when dyed (-1 when not). */
public final class ItemStack {
	private static final Item AIR = new Item();
	public static final ItemStack f_41583_ = new ItemStack(null);

	@Nullable
	private final Item item;
	private int dyeColor = -1;

	public ItemStack(@Nullable Item item) {
		this.item = item;
	}

	public Item m_41720_() {
		return this.item == null ? AIR : this.item;
	}

	int dyeColor() {
		return this.dyeColor;
	}

	void setDyeColor(int color) {
		this.dyeColor = color;
	}
}
