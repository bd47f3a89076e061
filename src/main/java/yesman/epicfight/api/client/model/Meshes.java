package yesman.epicfight.api.client.model;

import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.rebake.RebakedPartDefinition;

/**
 * The mod's body meshes. The biped bodies are the vanilla player's boxes in part space (blocks, feet at y 0,
 * the body's right side at +x), each side face cut into rows, weighted to the biped armature by height.
 */
public final class Meshes {
	/** The wide-armed body. */
	public static final AssetAccessor<SkinnedMesh> BIPED = memoize(() -> biped(false));
	/** The slim-armed body. */
	public static final AssetAccessor<SkinnedMesh> ALEX = memoize(() -> biped(true));

	private static final int JOINTS = 20;
	private static final float ROW = 1.0F / 16.0F;
	/** Half the height of the band over which the elbow and knee blend. */
	private static final float BAND = 1.0F / 16.0F;

	private Meshes() {
	}

	private static <T> AssetAccessor<T> memoize(Supplier<T> loader) {
		Supplier<T> once = Suppliers.memoize(loader::get);
		return once::get;
	}

	/** Weights over the biped's joints at a height. */
	private interface Weighting {
		float[] at(float y);
	}

	private static SkinnedMesh biped(boolean slim) {
		float armOuter = slim ? 0.4375F : 0.5F;
		float armBottom = slim ? 0.71875F : 0.75F;
		float armTop = slim ? 1.46875F : 1.5F;
		float elbow = slim ? 1.09375F : 1.125F;
		float knee = 0.375F;
		Builder builder = new Builder();
		builder.box("head", -0.25F, 0.25F, 1.5F, 2.0F, -0.25F, 0.25F, y -> only(9));
		builder.box("torso", -0.25F, 0.25F, 0.75F, 1.5F, -0.125F, 0.125F, y -> ramp(7, 8, 1.0625F, 1.1875F, y), 1.0625F, 1.1875F);
		builder.box("rightArm", 0.25F, armOuter, armBottom, armTop, -0.125F, 0.125F, y -> crease(11, 14, 12, elbow, y), bandCuts(elbow));
		builder.box("leftArm", -armOuter, -0.25F, armBottom, armTop, -0.125F, 0.125F, y -> crease(16, 19, 17, elbow, y), bandCuts(elbow));
		builder.box("rightLeg", -0.00625F, 0.24375F, 0.0F, 0.75F, -0.125F, 0.125F, y -> crease(1, 3, 2, knee, y), bandCuts(knee));
		builder.box("leftLeg", -0.24375F, 0.00625F, 0.0F, 0.75F, -0.125F, 0.125F, y -> crease(4, 6, 5, knee, y), bandCuts(knee));
		return builder.build();
	}

	/**
	 * Rows at the band's edges, its centre and halfway between: the halfway rows carry shared weights, so the
	 * band blends rather than stepping from one pure joint to the next.
	 */
	private static float[] bandCuts(float center) {
		return new float[] { center - BAND, center - BAND / 2.0F, center, center + BAND / 2.0F, center + BAND };
	}

	private static float[] only(int joint) {
		float[] weights = new float[JOINTS];
		weights[joint] = 1.0F;
		return weights;
	}

	/** {@code low} up to {@code from}, {@code high} from {@code to}, a linear blend between. */
	private static float[] ramp(int low, int high, float from, float to, float y) {
		float t = Math.max(0.0F, Math.min(1.0F, (y - from) / (to - from)));
		float[] weights = new float[JOINTS];
		weights[low] = 1.0F - t;
		weights[high] += t;
		return weights;
	}

	/**
	 * {@code upper} above the band around {@code center}, {@code lower} below it; across its upper half the
	 * weight passes from {@code upper} to {@code crease}, across its lower half from {@code crease} to
	 * {@code lower}.
	 */
	private static float[] crease(int upper, int crease, int lower, float center, float y) {
		return y >= center ? ramp(crease, upper, center, center + BAND, y) : ramp(lower, crease, center - BAND, center, y);
	}

	private static final class Builder {
		private final FloatArrayList positions = new FloatArrayList();
		private final FloatArrayList normals = new FloatArrayList();
		private final FloatArrayList uvs = new FloatArrayList();
		private final FloatArrayList weights = new FloatArrayList();
		private final IntArrayList counts = new IntArrayList();
		private final IntArrayList influences = new IntArrayList();
		private final Map<MeshPartDefinition, List<VertexBuilder>> parts = new LinkedHashMap<>();

		/** An axis-aligned box; side faces are cut every 1/16 and at {@code cuts}, the caps are whole. */
		void box(String name, float x0, float x1, float y0, float y1, float z0, float z1, Weighting weighting, float... cuts) {
			List<VertexBuilder> triangles = Lists.newArrayList();
			TreeSet<Float> rows = new TreeSet<>(List.of(y0, y1));

			for (float y = (float) Math.ceil(y0 / ROW) * ROW; y < y1; y += ROW) {
				rows.add(y);
			}

			for (float cut : cuts) {
				if (cut > y0 && cut < y1) {
					rows.add(cut);
				}
			}

			Float[] ys = rows.toArray(new Float[0]);

			for (int i = 0; i + 1 < ys.length; i++) {
				float low = ys[i];
				float high = ys[i + 1];
				this.quad(triangles, weighting, 1, 0, 0, new float[][] { { x1, low, z0 }, { x1, low, z1 }, { x1, high, z1 }, { x1, high, z0 } });
				this.quad(triangles, weighting, -1, 0, 0, new float[][] { { x0, low, z0 }, { x0, low, z1 }, { x0, high, z1 }, { x0, high, z0 } });
				this.quad(triangles, weighting, 0, 0, 1, new float[][] { { x0, low, z1 }, { x1, low, z1 }, { x1, high, z1 }, { x0, high, z1 } });
				this.quad(triangles, weighting, 0, 0, -1, new float[][] { { x0, low, z0 }, { x1, low, z0 }, { x1, high, z0 }, { x0, high, z0 } });
			}

			this.quad(triangles, weighting, 0, 1, 0, new float[][] { { x0, y1, z0 }, { x1, y1, z0 }, { x1, y1, z1 }, { x0, y1, z1 } });
			this.quad(triangles, weighting, 0, -1, 0, new float[][] { { x0, y0, z0 }, { x1, y0, z0 }, { x1, y0, z1 }, { x0, y0, z1 } });
			this.parts.put(new RebakedPartDefinition(name, null, null), triangles);
		}

		/** Two triangles over four corners in order round the quad, wound counter-clockwise seen from outside. */
		private void quad(List<VertexBuilder> triangles, Weighting weighting, float nx, float ny, float nz, float[][] corners) {
			float[] a = corners[0];
			float[] b = corners[1];
			float[] c = corners[2];
			float crossX = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
			float crossY = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
			float crossZ = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
			boolean outward = crossX * nx + crossY * ny + crossZ * nz > 0.0F;
			int[] vertex = new int[4];

			for (int i = 0; i < 4; i++) {
				vertex[i] = this.vertex(corners[i], nx, ny, nz, i == 1 || i == 2 ? 1.0F : 0.0F, i >= 2 ? 0.0F : 1.0F, weighting);
			}

			int[] order = outward ? new int[] { 0, 1, 2, 0, 2, 3 } : new int[] { 0, 2, 1, 0, 3, 2 };

			for (int corner : order) {
				triangles.add(new VertexBuilder(vertex[corner], vertex[corner], vertex[corner]));
			}
		}

		private int vertex(float[] position, float nx, float ny, float nz, float u, float v, Weighting weighting) {
			int index = this.counts.size();
			this.positions.addElements(this.positions.size(), position);
			this.normals.addElements(this.normals.size(), new float[] { nx, ny, nz });
			this.uvs.addElements(this.uvs.size(), new float[] { u, v });
			float[] dense = weighting.at(position[1]);
			int count = 0;

			for (int joint = 0; joint < dense.length; joint++) {
				if (dense[joint] > 0.0F) {
					this.influences.add(joint);
					this.influences.add(this.weights.size());
					this.weights.add(dense[joint]);
					count++;
				}
			}

			this.counts.add(count);
			return index;
		}

		SkinnedMesh build() {
			Map<String, Number[]> arrayMap = new LinkedHashMap<>();
			arrayMap.put("positions", boxed(this.positions));
			arrayMap.put("normals", boxed(this.normals));
			arrayMap.put("uvs", boxed(this.uvs));
			arrayMap.put("weights", boxed(this.weights));
			arrayMap.put("vcounts", this.counts.toArray(new Integer[0]));
			arrayMap.put("vindices", this.influences.toArray(new Integer[0]));
			return new SkinnedMesh(arrayMap, this.parts, null, null);
		}

		private static Float[] boxed(FloatArrayList values) {
			return values.toArray(new Float[0]);
		}
	}
}
