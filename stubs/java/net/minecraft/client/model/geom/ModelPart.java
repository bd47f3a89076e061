// Stand-in of the game for this project: not the real game code.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A node of a model: its own cubes, named children and a pose relative to its parent. */
public final class ModelPart {
	public float f_104200_;
	public float f_104201_;
	public float f_104202_;
	public float f_104203_;
	public float f_104204_;
	public float f_104205_;
	public float f_233553_ = 1.0F;
	public float f_233554_ = 1.0F;
	public float f_233555_ = 1.0F;
	public boolean f_104207_ = true;
	public boolean f_233556_;
	public final List<Cube> f_104212_;
	public final Map<String, ModelPart> f_104213_;
	private PartPose initialPose = PartPose.f_171404_;

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.f_104212_ = cubes;
		this.f_104213_ = children;
	}

	public PartPose m_233566_() {
		return this.initialPose;
	}

	public void m_233560_(PartPose pose) {
		this.initialPose = pose;
	}

	public void m_171322_(PartPose pose) {
		this.f_104200_ = pose.f_171405_;
		this.f_104201_ = pose.f_171406_;
		this.f_104202_ = pose.f_171407_;
		this.f_104203_ = pose.f_171408_;
		this.f_104204_ = pose.f_171409_;
		this.f_104205_ = pose.f_171410_;
	}

	/** Copies another part's whole transform. */
	public void m_104315_(ModelPart other) {
		this.f_104200_ = other.f_104200_;
		this.f_104201_ = other.f_104201_;
		this.f_104202_ = other.f_104202_;
		this.f_104203_ = other.f_104203_;
		this.f_104204_ = other.f_104204_;
		this.f_104205_ = other.f_104205_;
		this.f_233553_ = other.f_233553_;
		this.f_233554_ = other.f_233554_;
		this.f_233555_ = other.f_233555_;
	}

	public boolean m_233562_(String name) {
		return this.f_104213_.containsKey(name);
	}

	public ModelPart m_171324_(String name) {
		ModelPart child = this.f_104213_.get(name);

		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}

		return child;
	}

	/** Moves to the pivot (in blocks), turns Z, Y, X, then scales. */
	public void m_104299_(PoseStack poseStack) {
		poseStack.m_252880_(this.f_104200_ / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);

		if (this.f_104203_ != 0.0F || this.f_104204_ != 0.0F || this.f_104205_ != 0.0F) {
			poseStack.m_252781_(new Quaternionf().rotationZYX(this.f_104205_, this.f_104204_, this.f_104203_));
		}

		if (this.f_233553_ != 1.0F || this.f_233554_ != 1.0F || this.f_233555_ != 1.0F) {
			poseStack.m_85841_(this.f_233553_, this.f_233554_, this.f_233555_);
		}
	}

	public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
		this.m_104306_(poseStack, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	/** Draws this part's cubes (unless skipped) and then its children, when visible. */
	public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
		if (!this.f_104207_ || this.f_104212_.isEmpty() && this.f_104213_.isEmpty()) {
			return;
		}

		poseStack.m_85836_();
		this.m_104299_(poseStack);

		if (!this.f_233556_) {
			Matrix4f pose = poseStack.m_85850_().m_252922_();
			Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

			for (Cube cube : this.f_104212_) {
				for (Polygon polygon : cube.f_104341_) {
					Vector3f normal = normalMatrix.transform(new Vector3f(polygon.f_104360_));

					for (Vertex vertex : polygon.f_104359_) {
						Vector4f position = pose.transform(new Vector4f(vertex.f_104371_.x() / 16.0F, vertex.f_104371_.y() / 16.0F, vertex.f_104371_.z() / 16.0F, 1.0F));
						consumer.m_5954_(position.x(), position.y(), position.z(), red, green, blue, alpha, vertex.f_104372_, vertex.f_104373_, overlay, light, normal.x(), normal.y(), normal.z());
					}
				}
			}
		}

		for (ModelPart child : this.f_104213_.values()) {
			child.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
		}

		poseStack.m_85849_();
	}

	/** A box with the skin's box UV layout: six faces unfolded around (texU, texV). */
	public static final class Cube {
		public final Polygon[] f_104341_;

		/**
		 * A single inflation grows all three axes alike, where the game's cube takes a separate
		 * growth for each axis.
		 */
		public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float inflate, boolean mirror, float texWidth, float texHeight) {
			float minX = x - inflate;
			float minY = y - inflate;
			float minZ = z - inflate;
			float maxX = x + width + inflate;
			float maxY = y + height + inflate;
			float maxZ = z + depth + inflate;

			if (mirror) {
				float swap = maxX;
				maxX = minX;
				minX = swap;
			}

			Vertex v0 = new Vertex(minX, minY, minZ);
			Vertex v1 = new Vertex(maxX, minY, minZ);
			Vertex v2 = new Vertex(maxX, maxY, minZ);
			Vertex v3 = new Vertex(minX, maxY, minZ);
			Vertex v4 = new Vertex(minX, minY, maxZ);
			Vertex v5 = new Vertex(maxX, minY, maxZ);
			Vertex v6 = new Vertex(maxX, maxY, maxZ);
			Vertex v7 = new Vertex(minX, maxY, maxZ);
			// Texel columns and rows of the unfolded box.
			float u0 = texU;
			float u1 = texU + depth;
			float u2 = texU + depth + width;
			float u3 = texU + depth + width + width;
			float u4 = texU + depth + width + depth;
			float u5 = texU + depth + width + depth + width;
			float t0 = texV;
			float t1 = texV + depth;
			float t2 = texV + depth + height;

			this.f_104341_ = new Polygon[] {
				new Polygon(new Vertex[] { v5, v4, v0, v1 }, u1, t0, u2, t1, texWidth, texHeight, mirror, new Vector3f(0.0F, -1.0F, 0.0F)),
				new Polygon(new Vertex[] { v2, v3, v7, v6 }, u2, t1, u3, t0, texWidth, texHeight, mirror, new Vector3f(0.0F, 1.0F, 0.0F)),
				new Polygon(new Vertex[] { v0, v4, v7, v3 }, u0, t1, u1, t2, texWidth, texHeight, mirror, new Vector3f(-1.0F, 0.0F, 0.0F)),
				new Polygon(new Vertex[] { v1, v0, v3, v2 }, u1, t1, u2, t2, texWidth, texHeight, mirror, new Vector3f(0.0F, 0.0F, -1.0F)),
				new Polygon(new Vertex[] { v5, v1, v2, v6 }, u2, t1, u4, t2, texWidth, texHeight, mirror, new Vector3f(1.0F, 0.0F, 0.0F)),
				new Polygon(new Vertex[] { v4, v5, v6, v7 }, u4, t1, u5, t2, texWidth, texHeight, mirror, new Vector3f(0.0F, 0.0F, 1.0F)) };
		}
	}

	/** One face: four corners with their UVs, and the face normal. */
	public static final class Polygon {
		public final Vertex[] f_104359_;
		public final Vector3f f_104360_;

		Polygon(Vertex[] corners, float u1, float v1, float u2, float v2, float texWidth, float texHeight, boolean mirror, Vector3f normal) {
			Vertex[] mapped = {
				corners[0].remap(u2 / texWidth, v1 / texHeight),
				corners[1].remap(u1 / texWidth, v1 / texHeight),
				corners[2].remap(u1 / texWidth, v2 / texHeight),
				corners[3].remap(u2 / texWidth, v2 / texHeight) };

			if (mirror) {
				// A mirrored face turns its corners the other way round and faces the other way
				// along x.
				mapped = new Vertex[] { mapped[3], mapped[2], mapped[1], mapped[0] };
				normal.mul(-1.0F, 1.0F, 1.0F);
			}

			this.f_104359_ = mapped;
			this.f_104360_ = normal;
		}
	}

	/** A corner position in model units, with its texture coordinates. */
	public static final class Vertex {
		public final Vector3f f_104371_;
		public final float f_104372_;
		public final float f_104373_;

		Vertex(float x, float y, float z) {
			this(new Vector3f(x, y, z), 0.0F, 0.0F);
		}

		Vertex(Vector3f position, float u, float v) {
			this.f_104371_ = position;
			this.f_104372_ = u;
			this.f_104373_ = v;
		}

		Vertex remap(float u, float v) {
			return new Vertex(this.f_104371_, u, v);
		}
	}
}
