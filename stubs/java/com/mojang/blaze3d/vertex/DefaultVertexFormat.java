// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	/** Position, colour, uv, overlay, light and normal: the format entities draw with. */
	public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");
	/** Position, colour and uv only. */
	public static final VertexFormat f_85819_ = new VertexFormat("POSITION_COLOR_TEX");
}
