// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

public class Item {
}
