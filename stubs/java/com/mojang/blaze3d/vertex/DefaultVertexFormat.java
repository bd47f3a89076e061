// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	/** Position, colour, uv, overlay, light and normal: the format entities draw with. */
	public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");}
