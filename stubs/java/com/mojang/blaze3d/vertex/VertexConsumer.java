// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.vertex;

/** Receives vertices attribute by attribute; each vertex ends with {@link #m_5752_()}. */
public interface VertexConsumer {
	VertexConsumer m_5483_(double x, double y, double z);

	VertexConsumer m_6122_(int red, int green, int blue, int alpha);

	VertexConsumer m_7421_(float u, float v);

	VertexConsumer m_7122_(int u, int v);

	VertexConsumer m_7120_(int u, int v);

	VertexConsumer m_5601_(float x, float y, float z);

	void m_5752_();

	void m_7404_(int red, int green, int blue, int alpha);

	void m_141991_();

	/** One whole vertex in the entity format: position, colour, uv, overlay, light, normal. */
	default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		this.m_5483_(x, y, z);
		this.m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
		this.m_7421_(u, v);
		this.m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
		this.m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF);
		this.m_5601_(nx, ny, nz);
		this.m_5752_();
	}
}
