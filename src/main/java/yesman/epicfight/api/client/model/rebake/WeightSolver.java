package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Maps;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Transfers skin weights from a template rig onto a mesh.
 *
 * Vertices are welded by position and region, and each cluster is solved once. Four passes:
 *
 *     direct match                sample the template along the cluster's summed normal and copy its weights
 *     voxel fill                  clusters without a usable match take weights diffused from matched neighbours
 *     nearest-solved fallback     clusters still empty inherit from the nearest solved cluster
 *     template fallback           anything left takes the template's closest point, or the region's fallback joint
 */
public final class WeightSolver {
	private WeightSolver() {}

	public static final class Report {
		public int vertices;
		public int clusters;
		public int matchedDirect;
		public int matchedFlipped;
		public int inpainted;
		public int fallback;
		public int missNoSample;
		public int missDistance;
		public int missOrientation;
		public int missRegion;
		public int inheritedFrom;
		public final StringBuilder missExamples = new StringBuilder();
		public int triangles;
		public int tessellatedGroups;
		public int addedTriangles;

		public float matchRate() {
			// Zero when there are no clusters, so an empty mesh never divides by zero.
			return clusters == 0 ? 0.0F : (matchedDirect + matchedFlipped) / (float) clusters;
		}

		void copyFrom(Report other) {
			this.vertices = other.vertices;
			this.clusters = other.clusters;
			this.matchedDirect = other.matchedDirect;
			this.matchedFlipped = other.matchedFlipped;
			this.inpainted = other.inpainted;
			this.fallback = other.fallback;
			this.missNoSample = other.missNoSample;
			this.missDistance = other.missDistance;
			this.missOrientation = other.missOrientation;
			this.missRegion = other.missRegion;
			this.inheritedFrom = other.inheritedFrom;
		}

		@Override
		public String toString() {
			// The triangle and cut counts are only filled by solveRefined; a plain solve prints
			// them as 0. The miss line appears only when some miss was counted.
			return "%d tris (+%d from cuts), %d groups subdivided; %d verts / %d welded - %d matched (%d via inner surface), %d inpainted, %d fell back (%d of those inherited from neighbouring geometry) (%.0f%% direct)".formatted(
					this.triangles, this.addedTriangles, this.tessellatedGroups, this.vertices, this.clusters,
					this.matchedDirect + this.matchedFlipped, this.matchedFlipped, this.inpainted, this.fallback, this.inheritedFrom,
					this.matchRate() * 100.0F)
					+ (this.missNoSample + this.missDistance + this.missOrientation + this.missRegion > 0
					? "%n    misses: %d no template, %d too far, %d wrong facing, %d out of region; at %s".formatted(
							this.missNoSample, this.missDistance, this.missOrientation, this.missRegion,
							this.missExamples.toString().trim())
					: "");
		}
	}

	/** A mesh, possibly cut along the rig's band crossings, with the skin weights solved against it. */
	public record Refined(RawMesh mesh, SkinWeights weights) {}

	private static final float ROW_GRID = 4096.0F;

	/**
	 * Solve the mesh once, subdivide the groups chosen by the tessellation and cut edges where they cross a template
	 * band, then solve the cut mesh. Falls back to the coarse result when the cut mesh cannot be solved. Returns null
	 * if the mesh has no vertices.
	 */
	@Nullable
	public static Refined solveRefined(RawMesh mesh, TemplateRig rig, Report report) {
		SkinWeights coarse = solve(mesh, rig, report);
		if (coarse == null) {
			return null;
		}

		// Regions are resolved on the uncut mesh and indexed by the cutter's edge endpoints.
		JointNames.Region[] coarseRegions = resolveRegions(mesh);
		float[] steps = Tessellation.chooseSteps(mesh, coarse, rig.jointCount);
		int tessellated = 0;
		for (float step : steps) {
			if (step > 0.0F) {
				tessellated++;
			}
		}

		JointNames.Region[] regionOfVertex = coarseRegions;
		// One scratch match is reused by every cutter call.
		TemplateRig.Match cutScratch = rig.newMatch();
		RawMesh.EdgeCutter cutter = (source, groupIndex, from, to, into) -> {
			// Always search from the lower endpoint, so the crossing does not depend on the edge's direction.
			boolean flipped = higherFirst(source, from, to);
			int lower = flipped ? to : from;
			int upper = flipped ? from : to;

			float found = rig.findBandCrossing(
					source.px(lower), source.py(lower), source.pz(lower),
					source.px(upper), source.py(upper), source.pz(upper),
					regionOfVertex[lower], cutScratch);
			// The search ran from the lower endpoint, so a flipped edge mirrors t back into
			// from-to terms, e.g. found 0.25 becomes 0.75. Negative results mean no crossing and
			// pass through unchanged.
			float crossing = found < 0.0F ? found : (flipped ? 1.0F - found : found);
			if (crossing < 0.0F) {
				return;
			}

			// Snap the crossing onto the row grid.
			float across = snapAcross(source, from, to, crossing);
			into.add(across);

			// Extra cuts 1/32 of a unit above and below the crossing, kept clear of the edge's ends.
			float span = source.py(to) - source.py(from);
			if (Math.abs(span) > 1.0e-5F) {
				// Converts 1/32 of a unit of height into edge parameter, e.g. an edge rising 0.5
				// gives half = 0.0625. Cuts within 0.02 of either end are dropped.
				float half = RebakeConfig.FOLD_BAND_HALF_WIDTH / Math.abs(span);
				if (across - half > 0.02F) {
					into.add(across - half);
				}
				if (across + half < 0.98F) {
					into.add(across + half);
				}
			}
		};

		RawMesh fine = mesh.tessellate(steps, RebakeConfig.MAX_SEGMENTS, cutter);
		Report fineReport = new Report();
		SkinWeights weights = solve(fine, rig, fineReport, true);
		// When the cut mesh fails, the report keeps the coarse counts and only the triangle count
		// is set; tessellatedGroups and addedTriangles stay untouched.
		if (weights == null) {
			report.triangles = mesh.triangleCount();
			return new Refined(mesh, coarse);
		}

		// copyFrom leaves triangles, tessellatedGroups, addedTriangles and missExamples alone, so
		// the miss examples shown are still those from the coarse pass, while the counts come from
		// the cut mesh.
		report.copyFrom(fineReport);
		report.triangles = fine.triangleCount();
		report.tessellatedGroups = tessellated;
		report.addedTriangles = fine.triangleCount() - mesh.triangleCount();
		return new Refined(fine, weights);
	}

	@Nullable
	public static SkinWeights solve(RawMesh mesh, TemplateRig rig, Report report) {
		return solve(mesh, rig, report, false);
	}

	@Nullable
	public static SkinWeights solve(RawMesh mesh, TemplateRig rig, Report report, boolean smooth) {
		int vertexCount = mesh.vertexCount();

		if (vertexCount == 0) {
			return null;
		}

		int jointCount = rig.jointCount;

		// Region of each vertex, taken from the groups its triangles belong to.
		JointNames.Region[] regionOfVertex = resolveRegions(mesh);

		// Weld vertices by position and region; each cluster is solved once through its representative vertex.
		int[] clusterOf = new int[vertexCount];
		Map<Long, Integer> lookup = Maps.newHashMap();
		IntArrayList representative = new IntArrayList();

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			long key = weldKey(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex), regionOfVertex[vertex]);
			Integer existing = lookup.get(key);

			if (existing == null) {
				// Cluster ids follow first appearance, so each representative is the
				// lowest-indexed vertex of its cluster.
				existing = representative.size();
				lookup.put(key, existing);
				representative.add(vertex);
			}

			clusterOf[vertex] = existing;
		}

		int clusterCount = representative.size();
		report.vertices = vertexCount;
		report.clusters = clusterCount;

		// Member lists, so each cluster's summed normal and per-member facing are available.
		int[] memberStart = new int[clusterCount + 1];

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			memberStart[clusterOf[vertex] + 1]++;
		}

		for (int cluster = 0; cluster < clusterCount; cluster++) {
			memberStart[cluster + 1] += memberStart[cluster];
		}

		int[] members = new int[vertexCount];
		int[] cursor = memberStart.clone();
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			members[cursor[clusterOf[vertex]]++]=vertex;
		}

		float[][] clusterWeights = new float[clusterCount][];
		TemplateRig.Match match = rig.newMatch();
		TemplateRig.Match scratch = rig.newMatch();

		for (int cluster = 0; cluster < clusterCount; cluster++) {
			int representativeVertex = representative.getInt(cluster);
			JointNames.Region region = regionOfVertex[representativeVertex];

			float outX = 0.0F;
			float outY = 0.0F;
			float outZ = 0.0F;

			for (int m = memberStart[cluster]; m < memberStart[cluster + 1]; m++) {
				outX += mesh.nx(members[m]);
				outY += mesh.ny(members[m]);
				outZ += mesh.nz(members[m]);
			}

			if (!rig.sampleAlongNormal(mesh.px(representativeVertex), mesh.py(representativeVertex), mesh.pz(representativeVertex),
					outX, outY, outZ, region, match, scratch)) {
				report.missNoSample++;
				noteMiss(report, mesh, representativeVertex, "no template in region");
			} else if (match.distance > RebakeConfig.MATCH_DISTANCE) {
				report.missDistance++;
				noteMiss(report, mesh, representativeVertex, "%.3f away".formatted(match.distance));
			} else {
				// A match this close counts as direct whatever the normals say.
				boolean anyDirect = match.distance <= RebakeConfig.COINCIDENT_DISTANCE;
				boolean anyFlipped = false;

				for (int m = memberStart[cluster]; m < memberStart[cluster + 1]; m++) {
					int vertex = members[m];
					float nx = mesh.nx(vertex);
					float ny = mesh.ny(vertex);
					float nz = mesh.nz(vertex);
					// Members with a zero-length normal cast no vote on facing.
					float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
					if (length < 1.0e-6F) {
						continue;
					}
					float dot = (nx * match.normalX + ny * match.normalY + nz * match.normalZ) / length;
					// One direct-facing member is enough; a cluster with both direct and flipped
					// members counts as direct.
					if (dot >= RebakeConfig.MATCH_NORMAL_COS) {
						anyDirect = true;
					} else if (-dot >= RebakeConfig.MATCH_NORMAL_COS) {
						anyFlipped = true;
					}
				}

				if (!anyDirect && !anyFlipped) {
					report.missOrientation++;
					noteMiss(report, mesh, representativeVertex, "normal off by >35 deg");
				} else {
					float[] masked = applyRegion(match.weights, region, jointCount);
					if (masked == null) {
						report.missRegion++;
						noteMiss(report, mesh, representativeVertex, "match outside region " + region);
					} else {
						// Seat the cluster on a fold joint where the template bends here, otherwise snap it if it sits on a
						// step between two pure joints, otherwise keep the matched weights.
						float[] fold = foldWeightsAt(rig, mesh.px(representativeVertex), mesh.py(representativeVertex), mesh.pz(representativeVertex),
								region, jointCount, scratch);
						if (fold == null) {
							fold = snapAtStep(rig, mesh.px(representativeVertex), mesh.py(representativeVertex), mesh.pz(representativeVertex),
									region, masked, jointCount, scratch);
						}
						clusterWeights[cluster] = fold != null ? fold : masked;

						if (anyDirect) {
							report.matchedDirect++;
						} else {
							report.matchedFlipped++;
						}
					}
				}
			}
		}

		// Fill holes from matched neighbours by voxel diffusion, masked to each vertex's region.
		float[] bounds = mesh.bounds();

		if (bounds != null) {
			VoxelField field = new VoxelField(bounds, 0.1F, RebakeConfig.VOXEL_RESOLUTION, jointCount);

			for (int cluster = 0; cluster < clusterCount; cluster++) {
				int vertex = representative.getInt(cluster);
				// Every cluster marks its cell, solved or not, so the field also covers the
				// clusters the diffusion has to reach.
				field.markOccupied(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex));
			}

			field.dilate(RebakeConfig.VOXEL_DILATION);
			field.allocate();

			for (int cluster = 0; cluster < clusterCount; cluster++) {
				if (clusterWeights[cluster] != null) {
					int vertex = representative.getInt(cluster);
					field.seed(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex), clusterWeights[cluster]);
				}
			}

			// Without any seed no diffusion runs, and every empty cluster is left for the later
			// passes.
			if (field.hasSeeds()) {
				field.diffuse(RebakeConfig.DIFFUSION_ITERATIONS);

				for (int cluster = 0; cluster < clusterCount; cluster++) {
					if (clusterWeights[cluster] == null) {
						int vertex = representative.getInt(cluster);
						float[] sampled = field.sample(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex));

						if (sampled != null) {
							float[] masked = applyRegion(sampled, regionOfVertex[vertex], jointCount);

							if (masked != null) {
								// match serves as scratch here; the direct pass no longer needs
								// it.
								float[] atStep = snapAtStep(rig, mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex),
										regionOfVertex[vertex], masked, jointCount, match);
								clusterWeights[cluster] = atStep != null ? atStep
										: snapIfRigid(rig, mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex),
												regionOfVertex[vertex], masked, jointCount, match);
								// Counted only when the diffused weights keep something inside the
								// cluster's region.
								report.inpainted++;
							}
						}
					}
				}
			}
		}

		// Clusters still empty inherit from the nearest solved cluster, preferring one in the same region.
		int solvedCount = 0;
		// Clusters filled in this pass become candidates for the clusters after them, so a cluster
		// can inherit from one that itself inherited earlier in the same loop; the result depends
		// on cluster order.
		for (float[] weights : clusterWeights) {
			if (weights != null) {
				solvedCount++;
			}
		}

		if (solvedCount > 0) {
			for (int cluster = 0; cluster < clusterCount; cluster++) {
				if (clusterWeights[cluster] != null) {
					continue;
				}
				int vertex = representative.getInt(cluster);
				JointNames.Region region = regionOfVertex[vertex];

				int nearest = nearestSolved(mesh, representative, clusterWeights, clusterCount, regionOfVertex, vertex, region, true);

				if (nearest < 0) {
					// Nothing solved in this region: take the nearest solved cluster of any region.
					nearest = nearestSolved(mesh, representative, clusterWeights, clusterCount, regionOfVertex, vertex, region, false);
				}

				if (nearest >= 0) {
					// Re-masked to this cluster's region; when the neighbour shares no permitted
					// joint, the cluster stays empty for the template fallback.
					float[] inherited = applyRegion(clusterWeights[nearest], region, jointCount);

					if (inherited != null) {
						clusterWeights[cluster] = inherited;
						report.fallback++;
						report.inheritedFrom++;
					}
				}
			}
		}

		// Nearest-template fallback for anything still empty, then the region's fallback joint.
		for (int cluster = 0; cluster < clusterCount; cluster++) {
			if (clusterWeights[cluster] != null) {
				continue;
			}
			int vertex = representative.getInt(cluster);
			JointNames.Region region = regionOfVertex[vertex];
			float[] resolved = null;

			// Retried with UNKNOWN when the cluster's own region yields no closest point.
			if (rig.closestPoint(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex), region, match)
					|| rig.closestPoint(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex), JointNames.Region.UNKNOWN, match)) {
				resolved = applyRegion(match.weights, region, jointCount);
			}

			if (resolved == null) {
				resolved = new float[jointCount];
				// After this pass no cluster is null, so every vertex gets weights below.
				resolved[region.fallbackJoint] = 1.0F;
			}

			clusterWeights[cluster] = resolved;
			report.fallback++;
		}

		if (smooth) {
			blendBandBoundaries(mesh, clusterOf, clusterWeights, regionOfVertex, jointCount);
		}

		// Expand to per-vertex storage.
		SkinWeights result = new SkinWeights(vertexCount);

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			// All members of a cluster are stored from the same weights array.
			result.store(vertex, clusterWeights[clusterOf[vertex]]);
		}

		return result;
	}

	/**
	 * Orders endpoints by y, then x, then z; identical points return false.
	 */
	private static boolean higherFirst(RawMesh source, int from, int to) {
		if (source.py(from) != source.py(to)) {
			return source.py(from) > source.py(to);
		}
		if (source.px(from) != source.px(to)) {
			return source.px(from) > source.px(to);
		}
		return source.pz(from) > source.pz(to);
	}

	/**
	 * Move a crossing t onto the row grid along the edge's height. Keeps the original crossing when the snapped one
	 * would land on or past an endpoint.
	 */
	private static float snapAcross(RawMesh source, int from, int to, float crossing) {
		float y0 = source.py(from);
		float y1 = source.py(to);
		float span = y1 - y0;
		if (Math.abs(span) < 1.0e-5F) {
			return crossing;
		}

		// Example: y0 = 0, y1 = 1, crossing 0.3 gives 1228.8 rows, rounded to 1229 / 4096, so t
		// becomes about 0.30005.
		float snapped = Math.round((y0 + span * crossing) * ROW_GRID) / ROW_GRID;
		float moved = (snapped - y0) / span;

		// Rejects a snapped t within 1e-4 of either end so the cut never collapses onto an
		// endpoint.
		return (moved > 1.0e-4F && moved < 0.9999F) ? moved : crossing;
	}

	private static void blendBandBoundaries(RawMesh mesh, int[] clusterOf, float[][] clusterWeights, JointNames.Region[] regionOfVertex, int jointCount) {
	}

	private static int argmax(float[] values) {
		int best = 0;
		for (int i = 1; i < values.length; i++) {
			if (values[i] > values[best]) {
				best = i;
			}
		}
		return best;
	}

	private static void noteMiss(Report report, RawMesh mesh, int vertex, String reason) {
		// Stops after about 400 characters, though the entry that crosses the limit is still
		// appended whole.
		if (report.missExamples.length() > 400) {
			return;
		}
		report.missExamples.append("(%+.3f %+.3f %+.3f %s) ".formatted(mesh.px(vertex), mesh.py(vertex), mesh.pz(vertex), reason));
	}

	/** One-hot on the strongest joint where the template binds this position to a single joint; otherwise unchanged. */
	private static float[] snapIfRigid(TemplateRig rig, float x, float y, float z, JointNames.Region region, float[] diffused, int jointCount, TemplateRig.Match scratch) {
		// Ties go to the lowest joint index.
		if (rig.pureJointAt(x, y, z, region, scratch) < 0) {
			return diffused;
		}
		int strongest = 0;

		for (int joint = 1; joint < jointCount; joint++) {
			if (diffused[joint] > diffused[strongest]) {
				strongest = joint;
			}
		}

		float[] snapped = new float[jointCount];
		snapped[strongest] = 1.0F;
		return snapped;
	}

	/**
	 * Probes the template 1/32 of a unit above and below the position. If both sides are bound to a single joint and
	 * those joints differ, the position lies on a step between them and is snapped to its strongest joint; otherwise
	 * returns null.
	 */
	private static float[] snapAtStep(TemplateRig rig, float x, float y, float z, JointNames.Region region, float[] interpolated, int jointCount, TemplateRig.Match scratch) {
		int above = rig.pureJointAt(x, y + RebakeConfig.STEP_PROBE_DISTANCE, z, region, scratch);
		int below = rig.pureJointAt(x, y - RebakeConfig.STEP_PROBE_DISTANCE, z, region, scratch);

		if (above < 0 || below < 0 || above == below) {
			return null;
		}

		// Commit to the joint that is strongest at the position itself.
		int strongest = 0;
		for (int joint = 1; joint < jointCount; joint++) {
			if (interpolated[joint] > interpolated[strongest]) {
				strongest = joint;
			}
		}

		float[] snapped = new float[jointCount];
		snapped[strongest] = 1.0F;
		return snapped;
	}

	/**
	 * Probes the dominant joint 1/32 of a unit above and below the position. When they differ and the template opens on
	 * the bend between them, returns the one-hot of the fold joint between the two, if the region permits it; otherwise
	 * null.
	 */
	@Nullable
	private static float[] foldWeightsAt(TemplateRig rig, float x, float y, float z, JointNames.Region region, int jointCount, TemplateRig.Match scratch) {
		int above = rig.dominantJointAt(x, y + RebakeConfig.STEP_PROBE_DISTANCE, z, region, scratch);
		int below = rig.dominantJointAt(x, y - RebakeConfig.STEP_PROBE_DISTANCE, z, region, scratch);

		if (above < 0 || below < 0 || above == below) {
			return null;
		}

		if (!rig.opensOnBend(x, y, z, above, below)) {
			return null;
		}

		// The fold joint may be found in either order of the pair.
		int fold = rig.foldJointBetween(above, below);
		if (fold < 0) {
			fold = rig.foldJointBetween(below, above);
		}

		if (fold >= 0 && fold < jointCount && region.permits(fold)) {
			float[] weights = new float[jointCount];
			weights[fold] = 1.0F;
			return weights;
		}

		return null;
	}

	private static int nearestSolved(RawMesh mesh, IntArrayList representative, float[][] clusterWeights, int clusterCount, JointNames.Region[] regionOfVertex, int vertex, JointNames.Region region, boolean sameRegionOnly) {
		float x = mesh.px(vertex);
		float y = mesh.py(vertex);
		float z = mesh.pz(vertex);
		// Returns -1 when nothing qualifies; on equal squared distance the lowest cluster index
		// wins.
		int best = -1;
		float bestDistance = Float.MAX_VALUE;

		for (int other = 0; other < clusterCount; other++) {
			if (clusterWeights[other] == null) {
				continue;
			}
			int otherVertex = representative.getInt(other);
			if (sameRegionOnly && regionOfVertex[otherVertex] != region) {
				continue;
			}
			float dx = mesh.px(otherVertex) - x;
			float dy = mesh.py(otherVertex) - y;
			float dz = mesh.pz(otherVertex) - z;
			float distance = dx * dx + dy * dy + dz * dz;

			if (distance < bestDistance) {
				bestDistance = distance;
				best = other;
			}
		}

		return best;
	}

	/**
	 * Returns a new array summing to 1 over permitted joints, or null when their total is 1e-5 or
	 * less. Only indices below both jointCount and dense.length are read.
	 */
	private static float[] applyRegion(float[] dense, JointNames.Region region, int jointCount) {
		float[] masked = new float[jointCount];

		float total = 0.0F;

		for (int joint = 0; joint < jointCount && joint < dense.length; joint++) {
			if (dense[joint] > 0.0F && region.permits(joint)) {
				masked[joint] = dense[joint];
				total += dense[joint];
			}
		}

		if (total <= 1.0e-5F) {
			return null;
		}

		for (int joint = 0; joint < jointCount; joint++) {
			masked[joint] /= total;
		}

		return masked;
	}

	/**
	 * Every vertex of a group carries the region named by that group. A vertex used by several such groups keeps the
	 * last one; vertices in no group with a known region are UNKNOWN.
	 */
	private static JointNames.Region[] resolveRegions(RawMesh mesh) {
		JointNames.Region[] regions = new JointNames.Region[mesh.vertexCount()];
		Arrays.fill(regions, null);

		for (RawMesh.Group group : mesh.groups()) {
			JointNames.Region region = JointNames.regionOf(group.name);

			if (region == JointNames.Region.UNKNOWN) {
				continue;
			}

			// Later groups overwrite earlier ones for shared vertices.
			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int corner = 0; corner < 3; corner++) {
					regions[mesh.triangleVertex(t, corner)] = region;
				}
			}
		}

		for (int vertex = 0; vertex < regions.length; vertex++) {
			if (regions[vertex] == null) {
				regions[vertex] = JointNames.Region.UNKNOWN;
			}
		}

		return regions;
	}

	private static String f(float value) {
		return String.format("%.3f", value);
	}

	private static long weldKey(float x, float y, float z, JointNames.Region region) {
		// Quantises each axis to steps of about 1/8192 of a unit and keeps the low 20 bits, so
		// keys only stay distinct within 2^20 steps (128 units) per axis. The region sits in the
		// top bits, so coincident vertices of different regions never weld.
		long qx = Math.round(x / RebakeConfig.WELD_EPSILON) & 0xFFFFF;
		long qy = Math.round(y / RebakeConfig.WELD_EPSILON) & 0xFFFFF;
		long qz = Math.round(z / RebakeConfig.WELD_EPSILON) & 0xFFFFF;
		return qx | (qy << 20) | (qz << 40) | ((long) region.ordinal() << 60);
	}
}
