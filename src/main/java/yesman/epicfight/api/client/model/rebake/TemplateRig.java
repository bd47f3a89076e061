package yesman.epicfight.api.client.model.rebake;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.gameasset.Armatures;

/**
 * Bind-space template of the biped body mesh, used to look up joint weights and normals
 * at the closest surface point.
 *
 * Triangles are bucketed by centroid into a uniform grid; queries search outward ring by
 * ring and stop as soon as no further ring can hold a closer triangle.
 */
public final class TemplateRig {
	public static final int MAX_INFLUENCES = 4;

	private static TemplateRig instance;
	private static TemplateRig slimInstance;

	/**
	 * Drops the cached rigs; the next {@linkplain #get get} rebuilds them.
	 */
	public static void invalidate() {
		instance = null;
		slimInstance = null;
	}

	/**
	 * Whether the entity is a client player using the slim skin model.
	 */
	public static boolean isSlim(@Nullable LivingEntity entity) {
		return entity instanceof AbstractClientPlayer clientPlayer && "slim".equals(clientPlayer.m_108564_());
	}

	/**
	 * The only other child of {@code upper} besides {@code lower}, or {@code -1} if
	 * {@code lower} is not a child of {@code upper}, {@code upper} has more than one
	 * other child, or no armature is set.
	 */
	public int foldJointBetween(int upper, int lower) {
		if (this.armature == null || upper < 0 || lower < 0) {
			return -1;
		}

		Joint parent = this.armature.searchJointById(upper);

		if (parent == null) {
			return -1;
		}

		boolean lowerIsChild = false;
		int sibling = -1;

		for (Joint child : parent.getSubJoints()) {
			if (child.getId() == lower) {
				lowerIsChild = true;
				continue;
			}

			// A second sibling ends the search right away, even before lower has been seen. If
			// lower is the only child, the result is -1.
			if (sibling >= 0) {
				return -1;
			}

			sibling = child.getId();
		}

		return lowerIsChild ? sibling : -1;
	}

	/**
	 * Finds the blend interval between two differently pure joints along the segment:
	 * {@code out[0]} and {@code out[1]} receive the ordered segment parameters where each
	 * end's purity stops.
	 *
	 * @return {@code false} if either end is not pure or both ends share the same joint
	 */
	public boolean findBandInterval(float ax, float ay, float az, float bx, float by, float bz, JointNames.Region region, Match scratch, float[] out) {
		int ja = pureJointAt(ax, ay, az, region, scratch);
		int jb = pureJointAt(bx, by, bz, region, scratch);

		if (ja < 0 || jb < 0 || ja == jb) {
			return false;
		}

		// out[0] is where the start's joint stops being pure, and out[1] is where the end's joint
		// starts to be pure.
		out[0] = bisectPurity(ax, ay, az, bx, by, bz, region, scratch, ja, true);
		out[1] = bisectPurity(ax, ay, az, bx, by, bz, region, scratch, jb, false);

		if (out[0] > out[1]) {
			float tmp = out[0];
			out[0] = out[1];
			out[1] = tmp;
		}

		// Succeeds for a gap wider than 1.0E-4, or for a narrower one that starts past 0.001.
		return out[1] - out[0] > 1.0E-4F || out[0] > 0.001F;
	}

	/**
	 * 12-step bisection for the last segment parameter where {@code joint} is still pure,
	 * searching from the start ({@code fromStart}) or from the end.
	 */
	private float bisectPurity(float ax, float ay, float az, float bx, float by, float bz, JointNames.Region region, Match scratch, int joint, boolean fromStart) {
		float inside = fromStart ? 0.0F : 1.0F;
		float outside = fromStart ? 1.0F : 0.0F;

		// Twelve halvings give a resolution of 1/4096, about 2.4e-4. The caller has checked that
		// the start side is pure for this joint, so inside is a valid answer even if every probe
		// fails.
		for (int i = 0; i < 12; i++) {
			float mid = (inside + outside) * 0.5F;
			float px = ax + (bx - ax) * mid;
			float py = ay + (by - ay) * mid;
			float pz = az + (bz - az) * mid;

			if (pureJointAt(px, py, pz, region, scratch) == joint) {
				inside = mid;
			} else {
				outside = mid;
			}
		}

		return inside;
	}

	/**
	 * Dominant joint at a bind-space point if it holds at least 0.9 of the weight,
	 * otherwise (or if nothing is found) {@code -1}.
	 */
	public int pureJointAt(float px, float py, float pz, JointNames.Region region, Match scratch) {
		if (!closestPoint(px, py, pz, region, scratch)) {
			return -1;
		}

		int best = -1;
		float bestWeight = 0.0F;

		for (int j = 0; j < this.jointCount; j++) {
			// The strict comparison gives ties to the lowest id. At least 0.9 of the weight on one
			// joint counts as pure.
			if (scratch.weights[j] > bestWeight) {
				bestWeight = scratch.weights[j];
				best = j;
			}
		}

		return bestWeight >= RebakeConfig.PURE_BAND_WEIGHT ? best : -1;
	}

	/**
	 * Sign test at the bind pose: the cross product of the lower joint's bind x-axis with
	 * the offset from the lower joint's origin to the point must not face the upper
	 * joint's origin.
	 *
	 * @return {@code true} if the test passes or the armature or either joint is missing
	 */
	public boolean opensOnBend(float x, float y, float z, int upperId, int lowerId) {
		if (this.armature == null) {
			return true;
		}

		Joint lower = this.armature.searchJointById(lowerId);
		Joint upper = this.armature.searchJointById(upperId);

		if (lower == null || upper == null) {
			return true;
		}

		// The inverse of getToOrigin gives the joint's bind transform. m30 to m32 are its origin,
		// and m00 to m02 its x-axis.
		OpenMatrix4f hinge = OpenMatrix4f.invert(lower.getToOrigin(), null);
		OpenMatrix4f bindUpper = OpenMatrix4f.invert(upper.getToOrigin(), null);

		float ox = hinge.m30;
		float oy = hinge.m31;
		float oz = hinge.m32;
		float ax = hinge.m00;
		float ay = hinge.m01;
		float az = hinge.m02;
		float rx = x - ox;
		float ry = y - oy;
		float rz = z - oz;
		float npx = ay * rz - az * ry;
		float npy = az * rx - ax * rz;
		float npz = ax * ry - ay * rx;
		float bendx = bindUpper.m30 - x;
		float bendy = bindUpper.m31 - y;
		float bendz = bindUpper.m32 - z;
		float opposing = npx * bendx + npy * bendy + npz * bendz;
		// A zero product, meaning the point lies on the hinge plane, counts as opening.
		return opposing <= 0.0F;
	}

	/**
	 * Returns the (lazily built) wide-body template rig, or {@code null} if building it
	 * failed or produced no triangles.
	 *
	 * @param jointCount the joint count of the rig; a cached rig is reused only if it matches
	 */
	@Nullable
	public static TemplateRig get(int jointCount) {
		return get(jointCount, false);
	}

	/**
	 * @param alexBody {@code true} for the {@link Meshes#ALEX} body, {@code false} for
	 *                 {@link Meshes#BIPED}; each variant is cached separately.
	 */
	@Nullable
	public static TemplateRig get(int jointCount, boolean alexBody) {
		TemplateRig cached = alexBody ? slimInstance : instance;
		
		// The cache is keyed only by jointCount, so asking for a different count rebuilds and
		// replaces the cached variant.
		if (cached != null && cached.jointCount == jointCount) {
			return cached;
		}

		try {
			TemplateRig created = build(jointCount, alexBody);

			// Empty rigs and failed builds are not cached, so every later call tries to build
			// again.
			if (created.triangleCount == 0) {
				return null;
			}

			if (alexBody) {
				slimInstance = created;
			} else {
				instance = created;
			}

			return created;
		} catch (Exception e) {
			return null;
		}
	}

	private static TemplateRig build(int jointCount, boolean alexBody) {
		AssetAccessor<? extends SkinnedMesh> body = alexBody ? Meshes.ALEX : Meshes.BIPED;
		TemplateRig rig = buildFrom(jointCount, body);
		// buildFrom leaves these null. They are filled in only here, which is what
		// foldJointBetween and opensOnBend check for.
		rig.armature = Armatures.BIPED.get();
		rig.body = body.get();
		return rig;
	}

	/** The biped armature; only set for rigs created by {@link #build}. */
	@Nullable
	private Armature armature;

	/** The body mesh the rig was built from; only set for rigs created by {@link #build}. */
	@Nullable
	private SkinnedMesh body;

	@Nullable
	public SkinnedMesh body() {
		return this.body;
	}

	/**
	 * Builds a rig from the triangles of all given meshes, without armature or body.
	 */
	@SafeVarargs
	public static TemplateRig buildFrom(int jointCount, AssetAccessor<? extends SkinnedMesh>... bodyParts) {
		TemplateRig rig = new TemplateRig(jointCount);

		for (AssetAccessor<? extends SkinnedMesh> part : bodyParts) {
			rig.append(part);
		}

		rig.finish();
		return rig;
	}

	/**
	 * Surface corners, three per triangle: positions (3 per corner), normals (3 per corner),
	 * and joint weight shares (dense, jointCount per corner).
	 */
	private final FloatArrayList cornerPos = new FloatArrayList();
	private final FloatArrayList cornerNormal = new FloatArrayList();
	private final FloatArrayList cornerWeights = new FloatArrayList();

	/** Dominant joint id per triangle. */
	private final IntArrayList triangleJoint = new IntArrayList();

	private int triangleCount;

	private float minX, minY, minZ;
	private float cellSize;
	private int gridX, gridY, gridZ;
	/**
	 * Has cellCount + 1 entries. It stays null while there are no triangles, which closestPoint
	 * checks before using it.
	 */
	private int[] cellStart;
	private int[] cellTriangles;

	private TemplateRig(int jointCount) {
		this.jointCount = jointCount;
	}

	private void append(AssetAccessor<? extends SkinnedMesh> mesh) {
		if (mesh == null) {
			return;
		}

		SkinnedMesh part;

		try {
			part = mesh.get();
		} catch (Exception e) {
			return;
		}

		if (part == null) {
			return;
		}

		float[] positions = part.positions();
		float[] normals = part.normals();
		float[] weightPool = part.weights();
		int[] influenceCounts = part.affectingJointCounts();
		int[][] influenceJoints = part.affectingJointIndices();
		int[][] influenceWeightIndices = part.affectingWeightIndices();

		for (MeshPart meshPart : part.getAllParts()) {
			List<VertexBuilder> vertices = meshPart.getVertices();

			// Trailing vertices that do not make a whole triangle are skipped.
			for (int t = 0; t + 2 < vertices.size(); t += 3) {
				for (int c = 0; c < 3; c++) {
					VertexBuilder vertex = vertices.get(t + c);
					int vi = vertex.position;

					// A position index out of range stops reading the rest of this mesh, including
					// its remaining parts, and drops the corners already read for this triangle.
					if (vi < 0 || vi * 3 + 2 >= positions.length || vi >= influenceCounts.length) {
						this.cornerPos.size(this.triangleCount * 9);
						this.cornerNormal.size(this.triangleCount * 9);
						this.cornerWeights.size(this.triangleCount * 3 * this.jointCount);
						return;
					}

					this.cornerPos.add(positions[vi * 3]);
					this.cornerPos.add(positions[vi * 3 + 1]);
					this.cornerPos.add(positions[vi * 3 + 2]);
					int ni = vertex.normal;

					// A missing normal falls back to +Y.
					if (ni < 0 || ni * 3 + 2 >= normals.length) {
						this.cornerNormal.add(0.0F);
						this.cornerNormal.add(1.0F);
						this.cornerNormal.add(0.0F);
					} else {
						this.cornerNormal.add(normals[ni * 3]);
						this.cornerNormal.add(normals[ni * 3 + 1]);
						this.cornerNormal.add(normals[ni * 3 + 2]);
					}

					appendWeights(influenceCounts[vi], influenceJoints[vi], influenceWeightIndices[vi], weightPool);
				}

				this.triangleJoint.add(dominantJointOfLastTriangle());
				this.triangleCount++;
			}
		}
	}

	private int dominantJointOfLastTriangle() {
		// The last triangle's three corners are the final 3 * jointCount weight entries. This
		// holds only because appendWeights ran once for each of its corners just before.
		int base = this.cornerWeights.size() - this.jointCount * 3;
		int best = 0;
		float bestSum = -1.0F;

		for (int j = 0; j < this.jointCount; j++) {
			float sum = this.cornerWeights.getFloat(base + j)
					+ this.cornerWeights.getFloat(base + this.jointCount + j)
					+ this.cornerWeights.getFloat(base + this.jointCount * 2 + j);

			if (sum > bestSum) {
				bestSum = sum;
				best = j;
			}
		}

		return best;
	}

	private void appendWeights(int influenceCount, int[] jointIds, int[] weightIndices, float[] pool) {
		float[] dense = new float[this.jointCount];
		float sum = 0.0F;
		
		for (int i = 0; i < influenceCount && i < jointIds.length; i++) {
			int joint = jointIds[i];
			int idx = weightIndices[i];

			if (joint >= 0 && joint < this.jointCount && idx >= 0 && idx < pool.length) {
				float value = pool[idx];
				
				if (value > 0.0F) {
					dense[joint] += value;
					sum += value;
				}
			}
		}

		// A corner with no usable influence is bound entirely to joint 0. Shares are then
		// normalised, so each corner's jointCount entries sum to 1.
		if (sum <= 0.0F) {
			dense[0] = 1.0F;
			sum = 1.0F;
		}

		for (int j = 0; j < this.jointCount; j++) {
			this.cornerWeights.add(dense[j] / sum);
		}
	}

	private void finish() {
		if (this.triangleCount == 0) {
			return;
		}

		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		this.minX = this.minY = this.minZ = Float.POSITIVE_INFINITY;

		for (int i = 0; i < this.triangleCount * 3; i++) {
			float x = this.cornerPos.getFloat(i * 3);
			float y = this.cornerPos.getFloat(i * 3 + 1);
			float z = this.cornerPos.getFloat(i * 3 + 2);
			this.minX = Math.min(this.minX, x);
			this.minY = Math.min(this.minY, y);
			this.minZ = Math.min(this.minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}

		float extent = Math.max(Math.max(maxX - this.minX, maxY - this.minY), maxZ - this.minZ);
		// The longest axis is split into 24 cells. For an extent of 2.0, cellSize is about 0.083.
		// The 1.0E-4 floor avoids a zero divisor when every corner sits on one point.
		this.cellSize = Math.max(extent / 24.0F, 1.0E-4F);
		// The + 1 keeps the maximum coordinate in range: (max - min) / cellSize can equal 24
		// exactly, which needs index 24 and so 25 cells.
		this.gridX = Math.max(1, (int)Math.ceil((maxX - this.minX) / this.cellSize) + 1);
		this.gridY = Math.max(1, (int)Math.ceil((maxY - this.minY) / this.cellSize) + 1);
		this.gridZ = Math.max(1, (int)Math.ceil((maxZ - this.minZ) / this.cellSize) + 1);

		int cellCount = this.gridX * this.gridY * this.gridZ;
		// This is a counting sort. Counts go into slot cell + 1, so after the prefix sum below,
		// cell c owns cellTriangles[counts[c]] up to, but not including, counts[c + 1].
		int[] counts = new int[cellCount + 1];
		int[] triCell = new int[this.triangleCount];

		for (int t = 0; t < this.triangleCount; t++) {
			int cell = cellIndex(centroid(t, 0), centroid(t, 1), centroid(t, 2));
			triCell[t] = cell;
			counts[cell + 1]++;
		}

		for (int i = 0; i < cellCount; i++) {
			counts[i + 1] += counts[i];
		}

		this.cellStart = counts;
		this.cellTriangles = new int[this.triangleCount];

		// Writes advance through a copy so that cellStart keeps the start offsets the queries rely
		// on.
		int[] fill = counts.clone();

		for (int t = 0; t < this.triangleCount; t++) {
			this.cellTriangles[fill[triCell[t]]++] = t;
		}
	}

	/**
	 * Formats a float with three decimals.
	 */
	private static String fmt(float value) {
		return String.format("%.3f", value);
	}

	/**
	 * Each triangle takes nine consecutive floats, and axis selects x, y or z within each corner.
	 */
	private float centroid(int triangle, int axis) {
		int base = triangle * 9 + axis;
		return (this.cornerPos.getFloat(base)
				+ this.cornerPos.getFloat(base + 3)
				+ this.cornerPos.getFloat(base + 6)) / 3.0F;
	}

	private int cellIndex(float x, float y, float z) {
		int ix = clamp((int)((x - this.minX) / this.cellSize), this.gridX);
		int iy = clamp((int)((y - this.minY) / this.cellSize), this.gridY);
		int iz = clamp((int)((z - this.minZ) / this.cellSize), this.gridZ);
		// The x-fastest layout must match the index built in closestPoint, or queries read the
		// wrong buckets.
		return (iz * this.gridY + iy) * this.gridX + ix;
	}

	private static int clamp(int value, int size) {
		return value < 0 ? 0 : (value >= size ? size - 1 : value);
	}

	/**
	 * Reusable per-query receiver.
	 */
	public static final class Match {
		/** Nearest surface distance, or infinity if nothing reachable was found. */
		public float distance = Float.POSITIVE_INFINITY;

		/** Unit surface normal interpolated at the closest point. */
		public float normalX;
		public float normalY;
		public float normalZ;
		/** Interpolated joint weight shares at the closest point (jointCount entries). */
		public final float[] weights;

		/**
		 * A Match must come from newMatch of the rig it is passed to, because the queries index
		 * weights up to that rig's jointCount.
		 */
		Match(int jointCount) {
			this.weights = new float[jointCount];
		}

		public boolean found() {
			return this.distance < Float.POSITIVE_INFINITY;
		}
	}

	public Match newMatch() {
		return new Match(this.jointCount);
	}

	public final int jointCount;

	/**
	 * Joint with the highest interpolated weight at a bind-space point, or {@code -1} if
	 * nothing is found. Ties go to the lowest id.
	 */
	public int dominantJointAt(float px, float py, float pz, JointNames.Region region, Match scratch) {
		if (!closestPoint(px, py, pz, region, scratch)) {
			return -1;
		}

		int best = -1;
		float bestWeight = 0.0F;

		for (int j = 0; j < this.jointCount; j++) {
			if (scratch.weights[j] > bestWeight) {
				bestWeight = scratch.weights[j];
				best = j;
			}
		}

		return best;
	}

	/**
	 * Where the dominant joint changes from the start's along the straight segment between
	 * two points, as a parameter in (0,1) found by 12-step bisection. Returns {@code -1} if
	 * either end has no dominant joint, both ends share one, or the crossing lies at an end.
	 */
	public float findBandCrossing(float ax, float ay, float az, float bx, float by, float bz, JointNames.Region region, Match scratch) {
		int ja = dominantJointAt(ax, ay, az, region, scratch);
		int jb = dominantJointAt(bx, by, bz, region, scratch);

		if (ja < 0 || jb < 0 || ja == jb) {
			return -1.0F;
		}

		float lo = 0.0F;
		float hi = 1.0F;
		
		for (int i = 0; i < 12; i++) {
			float mid = (lo + hi) * 0.5F;
			float px = ax + (bx - ax) * mid;
			float py = ay + (by - ay) * mid;
			float pz = az + (bz - az) * mid;
			int jm = dominantJointAt(px, py, pz, region, scratch);

			if (jm == ja) {
				lo = mid;
			} else {
				hi = mid;
			}
		}

		// Taking the bracket midpoint after 12 steps puts the result within 1/8192 of the switch.
		// Crossings within 0.001 of either end are rejected.
		float crossing = (lo + hi) * 0.5F;
		return crossing > 0.001F && crossing < 0.999F ? crossing : -1.0F;
	}

	/**
	 * Finds the nearest template surface to a bind-space point among triangles permitted by
	 * the region, interpolating normal and weights barycentrically over the closest triangle.
	 *
	 * @return {@code true} if any triangle was found within the ring search
	 */
	public boolean closestPoint(float px, float py, float pz, JointNames.Region region, Match out) {
		out.distance = Float.POSITIVE_INFINITY;

		if (this.triangleCount == 0) {
			return false;
		}

		int cx = clamp((int)((px - this.minX) / this.cellSize), this.gridX);
		int cy = clamp((int)((py - this.minY) / this.cellSize), this.gridY);
		int cz = clamp((int)((pz - this.minZ) / this.cellSize), this.gridZ);
		// the whole grid is a valid fallback - no unbounded loop for points far (or NaN)
		int maxRing = Math.max(this.gridX, Math.max(this.gridY, this.gridZ));
		int best = -1;
		float bestDist2 = Float.POSITIVE_INFINITY;
		float[] bary = new float[3];
		float[] bestBary = new float[3];

		for (int ring = 0; ring <= maxRing; ring++) {
			// every voxel whose nearest border point lies beyond the best found can't win
			if (best >= 0) {
				// Triangles are bucketed by centroid, so this stop rule only bounds the centroid's
				// cell. At ring r, every unvisited cell lies at least (r - 1) cell widths from any
				// point in the query cell. With cellSize 0.1 at ring 3, the search stops once the
				// best distance is under 0.2. Rings 0 and 1 never stop, since safe is not positive
				// there.
				float safe = (ring - 1) * this.cellSize;

				if (safe > 0.0F && bestDist2 < safe * safe) {
					break;
				}
			}

			for (int iz = -ring; iz <= ring; iz++) {
				for (int iy = -ring; iy <= ring; iy++) {
					for (int ix = -ring; ix <= ring; ix++) {
						// Only the outer shell of the cube is scanned, because inner cells were
						// visited on smaller rings. Ring 1 covers 26 cells, and ring 2 covers 125
						// - 27 = 98.
						if (ring > 0 && Math.abs(ix) != ring && Math.abs(iy) != ring && Math.abs(iz) != ring) {
							continue;
						}

						int gx = cx + ix;
						int gy = cy + iy;
						int gz = cz + iz;

						if (gx < 0 || gy < 0 || gz < 0 || gx >= this.gridX || gy >= this.gridY || gz >= this.gridZ) {
							continue;
						}

						int cell = (gz * this.gridY + gy) * this.gridX + gx;

						for (int i = this.cellStart[cell]; i < this.cellStart[cell + 1]; i++) {
							int tri = this.cellTriangles[i];

							if (!region.permits(this.triangleJoint.getInt(tri))) {
								continue;
							}

							// bary is overwritten by every test, so it is copied only when a
							// triangle improves on the best.
							float dist2 = closestOnTriangle(tri, px, py, pz, bary);

							if (dist2 < bestDist2) {
								bestDist2 = dist2;
								best = tri;
								System.arraycopy(bary, 0, bestBary, 0, 3);
							}
						}
					}
				}
			}
		}

		if (best < 0) {
			return false;
		}

		// Squared distances are compared per triangle, and the single square root is taken only
		// for the winner.
		out.distance = (float)Math.sqrt(bestDist2);
		// Interpolate normal and weights over the triangle's corners by barycentric coordinates.
		int base = best * 3;
		float nx = 0.0F;
		float ny = 0.0F;
		float nz = 0.0F;
		Arrays.fill(out.weights, 0.0F);

		for (int c = 0; c < 3; c++) {
			float w = bestBary[c];
			int corner = base + c;
			nx += this.cornerNormal.getFloat(corner * 3) * w;
			ny += this.cornerNormal.getFloat(corner * 3 + 1) * w;
			nz += this.cornerNormal.getFloat(corner * 3 + 2) * w;
			int wo = corner * this.jointCount;

			for (int j = 0; j < this.jointCount; j++) {
				out.weights[j] += this.cornerWeights.getFloat(wo + j) * w;
			}
		}

		// A triangle stepping between two pure bands takes the whole weights of the corner
		// with the largest barycentric coordinate instead of a blend; the normal stays interpolated.
		if (spansBandStep(base)) {
			// On equal coordinates, the lower corner index wins.
			int winner = (bestBary[0] >= bestBary[1])
					? (bestBary[0] >= bestBary[2] ? 0 : 2)
					: (bestBary[1] >= bestBary[2] ? 1 : 2);
			int wo = (base + winner) * this.jointCount;
			for (int j = 0; j < this.jointCount; j++) {
				out.weights[j] = this.cornerWeights.getFloat(wo + j);
			}
		}

		float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);

		// Corner normals that cancel out fall back to +Y.
		if (len > 1.0E-6F) {
			out.normalX = nx / len;
			out.normalY = ny / len;
			out.normalZ = nz / len;
		} else {
			out.normalX = 0.0F;
			out.normalY = 1.0F;
			out.normalZ = 0.0F;
		}

		return true;
	}

	/**
	 * Closest point to the query, then a second probe stepped back against the given
	 * direction by the found distance (scaled by the direction's length); the closer of the
	 * two results is kept in {@code out}.
	 *
	 * @param out receives the result
	 * @param t   scratch for the second probe
	 * @return {@code false} if the query point itself finds no surface
	 */
	public boolean sampleAlongNormal(float px, float py, float pz, float nx, float ny, float nz, JointNames.Region region, Match out, Match t) {
		if (!closestPoint(px, py, pz, region, out)) {
			return false;
		}

		float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);

		if (len < 1.0E-6F || out.distance <= 1.0E-6F) {
			return true;
		}

		// Dividing by the direction's length makes the step equal the found distance whatever the
		// vector's magnitude. With a length of 2 and a distance of 0.3, d is 0.15, and the step is
		// 0.3.
		float d = out.distance / len;

		if (!closestPoint(px - nx * d, py - ny * d, pz - nz * d, region, t)) {
			return true;
		}

		// After a swap, out.distance is measured from the stepped-back probe, not from the query
		// point.
		if (t.distance < out.distance) {
			out.distance = t.distance;
			out.normalX = t.normalX;
			out.normalY = t.normalY;
			out.normalZ = t.normalZ;
			System.arraycopy(t.weights, 0, out.weights, 0, out.weights.length);
		}

		return true;
	}

	/**
	 * Closest point to the query with its joint weights averaged against taps at
	 * {@code radius} in both directions along each world axis; the query counts twice.
	 * Distance and normal remain the query's own.
	 *
	 * @return {@code false} if the query point itself finds no surface
	 */
	public boolean sampleFiltered(float px, float py, float pz, JointNames.Region region, float radius, Match out, Match t) {
		// The anchor counts as two samples. With all six taps found, the divisor is 8 and the
		// anchor keeps 2/8 of the weight. With none found, the weights come back unchanged.
		float samples = 2.0F;

		if (!closestPoint(px, py, pz, region, out)) {
			return false;
		}

		if (radius <= 0.0F) {
			return true;
		}

		// Pre-weight the anchor; taps that find nothing are left out of the average.
		for (int j = 0; j < this.jointCount; j++) {
			out.weights[j] *= samples;
		}

		for (int axis = 0; axis < 3; axis++) {
			for (int sign = -1; sign <= 1; sign += 2) {
				float off = sign * radius;
				float sx = px + (axis == 0 ? off : 0.0F);
				float sy = py + (axis == 1 ? off : 0.0F);
				float sz = pz + (axis == 2 ? off : 0.0F);

				if (closestPoint(sx, sy, sz, region, t)) {
					for (int j = 0; j < this.jointCount; j++) {
						out.weights[j] += t.weights[j];
					}

					samples++;
				}
			}
		}

		for (int j = 0; j < this.jointCount; j++) {
			out.weights[j] /= samples;
		}

		return true;
	}

	/**
	 * Whether every corner of the triangle is pure (at least 0.9 of its weight on one
	 * joint) while the corners do not all share that joint.
	 */
	private boolean spansBandStep(int base) {
		int firstPureJoint = -1;

		// Returns false as soon as any corner is impure, and true as soon as two pure corners
		// disagree on their joint.
		for (int c = 0; c < 3; c++) {
			int wo = (base + c) * this.jointCount;
			int top = -1;
			float topW = 0.0F;

			for (int j = 0; j < this.jointCount; j++) {
				float w = this.cornerWeights.getFloat(wo + j);

				if (w > topW) {
					topW = w;
					top = j;
				}
			}

			if (topW < RebakeConfig.PURE_BAND_WEIGHT) {
				return false;
			}

			if (firstPureJoint < 0) {
				firstPureJoint = top;
			} else if (firstPureJoint != top) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Closest point on a triangle to a point - the standard Voronoi-region classification,
	 * returning the squared distance and barycentric coordinates of the closest point.
	 */
	private float closestOnTriangle(int tri, float px, float py, float pz, float[] bary) {
		int base = tri * 9;
		float ax = this.cornerPos.getFloat(base);
		float ay = this.cornerPos.getFloat(base + 1);
		float az = this.cornerPos.getFloat(base + 2);
		float bx = this.cornerPos.getFloat(base + 3);
		float by = this.cornerPos.getFloat(base + 4);
		float bz = this.cornerPos.getFloat(base + 5);
		float cx = this.cornerPos.getFloat(base + 6);
		float cy = this.cornerPos.getFloat(base + 7);
		float cz = this.cornerPos.getFloat(base + 8);

		float abx = bx - ax, aby = by - ay, abz = bz - az;
		float acx = cx - ax, acy = cy - ay, acz = cz - az;
		float apx = px - ax, apy = py - ay, apz = pz - az;

		float d1 = abx * apx + aby * apy + abz * apz;
		float d2 = acx * apx + acy * apy + acz * apz;

		// Returns early for each vertex and edge region in turn. The barycentric order is a, b, c,
		// matching the corner order used for interpolation.
		if (d1 <= 0.0F && d2 <= 0.0F) {
			return set(bary, 1.0F, 0.0F, 0.0F, px - ax, py - ay, pz - az);
		}

		float bpx = px - bx, bpy = py - by, bpz = pz - bz;
		float d3 = abx * bpx + aby * bpy + abz * bpz;
		float d4 = acx * bpx + acy * bpy + acz * bpz;

		if (d3 >= 0.0F && d4 <= d3) {
			return set(bary, 0.0F, 1.0F, 0.0F, px - bx, py - by, pz - bz);
		}

		float vc = d1 * d4 - d3 * d2;

		// A zero-length edge ab (d1 == d3) has no edge region; its points fall to the later tests.
		if (vc <= 0.0F && d1 >= 0.0F && d3 <= 0.0F && d1 > d3) {
			float v = d1 / (d1 - d3);
			return set(bary, 1.0F - v, v, 0.0F, px - (ax + v * abx), py - (ay + v * aby), pz - (az + v * abz));
		}

		float cpx = px - cx, cpy = py - cy, cpz = pz - cz;
		float d5 = abx * cpx + aby * cpy + abz * cpz;
		float d6 = acx * cpx + acy * cpy + acz * cpz;

		if (d6 >= 0.0F && d5 <= d6) {
			return set(bary, 0.0F, 0.0F, 1.0F, px - cx, py - cy, pz - cz);
		}

		float vb = d5 * d2 - d1 * d6;

		if (vb <= 0.0F && d2 >= 0.0F && d6 <= 0.0F) {
			float w = d2 / (d2 - d6);
			return set(bary, 1.0F - w, 0.0F, w, px - (ax + w * acx), py - (ay + w * acy), pz - (az + w * acz));
		}

		float va = d3 * d6 - d5 * d4;

		if (va <= 0.0F && d4 - d3 >= 0.0F && d5 - d6 >= 0.0F) {
			float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
			return set(bary, 0.0F, 1.0F - w, w, px - (bx + w * (cx - bx)), py - (by + w * (cy - by)), pz - (bz + w * (cz - bz)));
		}

		float denom = 1.0F / (va + vb + vc);
		float v = vb * denom;
		float w = vc * denom;
		return set(bary, 1.0F - v - w, v, w, px - (ax + v * abx + w * acx), py - (ay + v * aby + w * acy), pz - (az + v * abz + w * acz));
	}

	private static float set(float[] bary, float u, float v, float w, float dx, float dy, float dz) {
		bary[0] = u;
		bary[1] = v;
		bary[2] = w;
		return dx * dx + dy * dy + dz * dz;
	}
}
