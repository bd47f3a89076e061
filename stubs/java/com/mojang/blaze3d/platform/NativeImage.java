// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A decoded image; pixels are read as ABGR ints, alpha in the top byte. */
public class NativeImage implements AutoCloseable {
	private BufferedImage image;

	private NativeImage(BufferedImage image) {
		this.image = image;
	}

	public static NativeImage m_85058_(InputStream stream) throws IOException {
		BufferedImage image = ImageIO.read(stream);

		if (image == null) {
			throw new IOException("Not a readable image");
		}

		return new NativeImage(image);
	}

	public int m_84982_() {
		return this.image.getWidth();
	}

	public int m_85084_() {
		return this.image.getHeight();
	}

	public int m_84985_(int x, int y) {
		if (this.image == null) {
			throw new IllegalStateException("Image is not allocated.");
		}

		int argb = this.image.getRGB(x, y);
		// ARGB to ABGR: swap the red and blue bytes.
		return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
	}

	@Override
	public void close() {
		this.image = null;
	}
}
