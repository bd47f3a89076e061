// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every finished vertex it is given, in order: x, y, z, r, g, b, a (0..255), u, v, overlay u, overlay v,
 * block light, sky light, nx, ny, nz. There is no GPU behind it, so nothing is uploaded.
 */
public class BufferBuilder implements VertexConsumer {
	private final List<float[]> vertices;
	private final float[] current = new float[16];
	private int[] defaultColor;

	public BufferBuilder(int capacity) {
		this.vertices = new ArrayList<>(capacity);
	}

	/** The finished vertices, in the layout above. */
	public List<float[]> vertices() {
		return this.vertices;
	}

	@Override
	public VertexConsumer m_5483_(double x, double y, double z) {
		this.current[0] = (float) x;
		this.current[1] = (float) y;
		this.current[2] = (float) z;
		return this;
	}

	@Override
	public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
		this.current[3] = red;
		this.current[4] = green;
		this.current[5] = blue;
		this.current[6] = alpha;
		return this;
	}

	@Override
	public VertexConsumer m_7421_(float u, float v) {
		this.current[7] = u;
		this.current[8] = v;
		return this;
	}

	@Override
	public VertexConsumer m_7122_(int u, int v) {
		this.current[9] = u;
		this.current[10] = v;
		return this;
	}

	@Override
	public VertexConsumer m_7120_(int u, int v) {
		this.current[11] = u;
		this.current[12] = v;
		return this;
	}

	@Override
	public VertexConsumer m_5601_(float x, float y, float z) {
		this.current[13] = x;
		this.current[14] = y;
		this.current[15] = z;
		return this;
	}

	@Override
	public void m_5752_() {
		if (this.defaultColor != null) {
			for (int i = 0; i < 4; i++) {
				this.current[3 + i] = this.defaultColor[i];
			}
		}

		this.vertices.add(this.current.clone());
	}

	@Override
	public void m_7404_(int red, int green, int blue, int alpha) {
		this.defaultColor = new int[] { red, green, blue, alpha };
	}

	@Override
	public void m_141991_() {
		this.defaultColor = null;
	}
}
