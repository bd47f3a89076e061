// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.entity;

/** Anything in the world; only the living kinds carry equipment here. */
public abstract class Entity {
}
