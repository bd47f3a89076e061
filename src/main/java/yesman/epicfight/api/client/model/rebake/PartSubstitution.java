package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;

/**
 * Replaces captured groups that are boxes congruent to a template body part with that
 * part's own geometry. The emitted triangles carry the captured group's box UVs and tint,
 * and the template's per-vertex skin weights, stored dense over the joints.
 */
public final class PartSubstitution {
	/** The template body parts a captured group may stand for. */
	private static final String[] BASE_PARTS = { "head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg" };
	/**
	 * In model units: how far a captured box may fall short of its part, and how far a
	 * corner may sit off the box face its normal points to.
	 */
	private static final float CONGRUENCE_TOLERANCE = 0.015625F;
	/**
	 * The largest outward inflation, in model units, of a captured box over its part that
	 * still counts as that part.
	 */
	private static final float MAX_INFLATION = 0.25F;

	/** The axis limbs are clipped along to the captured box's length: 1 = y. */
	private static final int LIMB_AXIS = 1;

	/** The largest allowed UV fit error, in texels of a 64-texel skin. */
	private static final float MAX_UV_ERROR_TEXELS = 0.5F;

	/** How far the emitted UVs may leave the captured group's UV bounds. */
	private static final float UV_TOLERANCE = 0.0078125F;

	/** Triangles with uniform weights thinner than this are dropped. */
	private static final float SLIVER_THICKNESS = 0.005F;

	/** The largest painted share on the minority side of the bend for a group to be held rigid. */
	private static final float MINORITY_SHARE = 0.15F;

	/** The smallest normal component along its main axis for a corner to count as axis-aligned. */
	private static final float AXIS_ALIGNED_COS = 0.99F;

	/**
	 * A substituted mesh with its dense skin weights, the number of groups substituted, and
	 * the names of the groups held rigid on a single joint.
	 */
	public record Result(RawMesh mesh, SkinWeights weights, int groups, Set<String> heldRigid) {

	}

	/** Whether every corner of the group has an axis-aligned normal and lies on the box face it points to. */
	private static boolean fillsItsBounds(RawMesh mesh, RawMesh.Group group, Bounds bounds) {
		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int c = 0; c < 3; c++) {
				int v = mesh.triangleVertex(t, c);
				float nx = mesh.nx(v);
				float ny = mesh.ny(v);
				float nz = mesh.nz(v);
				float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				// A zero normal points to no face, so the group cannot be a box.
				if (length < 1e-5F) {
					return false;
				}
				
				nx /= length;
				ny /= length;
				nz /= length;
				int axis = Math.abs(nx) > Math.abs(ny) ? (Math.abs(nx) > Math.abs(nz) ? 0 : 2)
						: (Math.abs(ny) > Math.abs(nz) ? 1 : 2);
				float along = axis == 0 ? nx : axis == 1 ? ny : nz;
				// The normal was normalised because this threshold is a cosine. A component of at
				// least 0.99 means the normal is within about 8.1 degrees of the axis.
				if (Math.abs(along) < AXIS_ALIGNED_COS) {
					return false;
				}
				
				float coordinate = axis == 0 ? mesh.px(v) : axis == 1 ? mesh.py(v) : mesh.pz(v);
				// The normal is taken as outward: a positive component puts the corner on the max
				// face and a negative one on the min face.
				float face = along > 0F ? bounds.max[axis] : bounds.min[axis];
				if (Math.abs(coordinate - face) > CONGRUENCE_TOLERANCE) {
					return false;
				}
			}
		}
		
		return true;
	}

	/** The candidate parts for a group, by the body region its name belongs to; all parts when unknown. */
	private static String[] partsFor(String groupName) {
		switch (JointNames.regionOf(groupName)) {
			case HEAD_REGION:
				return new String[] { "head" };
			case TORSO_REGION:
				return new String[] { "torso" };
			case ARM_RIGHT:
				return new String[] { "rightArm" };
			case ARM_LEFT:
				return new String[] { "leftArm" };
			case LEG_RIGHT:
				return new String[] { "rightLeg" };
			case LEG_LEFT:
				return new String[] { "leftLeg" };
			default:
				// This returns the shared BASE_PARTS array, so callers must not modify it.
				return BASE_PARTS;
		}
	}

	public static Set<String> congruentGroups(RawMesh captured) {
		return congruentGroups(captured, null);
	}

	/** The names of the captured groups that would pass the part and UV checks of {@link #substitute}. */
	public static Set<String> congruentGroups(RawMesh captured, @Nullable TemplateRig rig) {
		Set<String> congruent = new LinkedHashSet<>();
		final SkinnedMesh biped;
		try {
			// Any exception while getting the body yields an empty set.
			biped = bodyOf(rig);
		} catch (Exception e) {
			return congruent;
		}
		if (biped == null) {
			return congruent;
		}
		
		final Map<String, Bounds> rigBoxes = Maps.newHashMap();
		// All six parts must be present and have bounds. Because partsFor only names these parts,
		// rigBoxes.get below never returns null.
		for (String part : BASE_PARTS) {
			if (!biped.hasPart(part)) {
				return congruent;
			}
			
			Bounds box = boundsOfPart(biped, part);
			if (box == null) {
				return congruent;
			}
			
			rigBoxes.put(part, box);
		}
		
		for (RawMesh.Group group : captured.groups()) {
			if (group.isEmpty()) {
				continue;
			}
			
			Bounds skinBox = boundsOfGroup(captured, group);
			if (!fillsItsBounds(captured, group, skinBox)) {
				continue;
			}
			
			for (String candidate : partsFor(group.name)) {
				float e = rigBoxes.get(candidate).inflationTo(skinBox);
				// Unlike substitute, this does not check the emitted UVs against the group's UV
				// bounds, so a listed group can still make substitute return null. A failing group
				// is skipped here rather than ending the search.
				if (e >= -CONGRUENCE_TOLERANCE && e <= MAX_INFLATION && BoxUv.fit(captured, group) != null) {
					congruent.add(group.name);
					break;
				}
			}
		}
		
		return congruent;
	}

	/**
	 * Rebuilds every group of the capture from its matching template body part, or returns
	 * null when any group does not match a part, cannot be box-mapped, or its emitted UVs
	 * leave the captured UV range.
	 *
	 * @param captured  the captured mesh
	 * @param rig       the player's rig, or null for the default biped
	 * @param joints    the joint count; weights are stored dense to this width
	 * @param canvas    painted coverage used to hold groups rigid, or null to skip that
	 */
	public static Result substitute(RawMesh captured, TemplateRig rig, int joints, @Nullable TextureCoverage canvas) {
		final SkinnedMesh biped;
		try {
			biped = bodyOf(rig);
		} catch (Exception e) {
			return null;
		}
		if (biped == null || captured.groups().isEmpty()) {
			return null;
		}
		
		// --- The rig's part bounds, measured on the template itself. ---
		final Map<String, Bounds> rigBoxes = Maps.newHashMap();
		for (String part : BASE_PARTS) {
			if (!biped.hasPart(part)) {
				return null;
			}
			
			Bounds box = boundsOfPart(biped, part);
			if (box == null) {
				return null;
			}
			
			rigBoxes.put(part, box);
		}
		
		RawMesh out = new RawMesh();
		
		int substituted = 0;
		Set<String> heldRigid = new LinkedHashSet<>();
		List<float[]> dense = new ArrayList<>();
		for (RawMesh.Group group : captured.groups()) {
			if (group.isEmpty()) {
				continue;
			}
			
			// Every group must be a box whose faces lie on its own bounds.
			Bounds skinBox = boundsOfGroup(captured, group);
			// In substitute, one failing group rejects the whole capture.
			if (!fillsItsBounds(captured, group, skinBox)) {
				return null;
			}
			
			// The group's region gives the candidate parts in order; the first within tolerance wins.
			String part = null;
			// The first candidate in range wins, not the closest one.
			for (String candidate : partsFor(group.name)) {
				// inflationTo returns NaN when the captured box falls short of the part across the
				// limb, and NaN fails both comparisons, so that candidate is never matched. The
				// result is otherwise never negative, because the inflation starts at 0.
				float e = rigBoxes.get(candidate).inflationTo(skinBox);
				if (e >= -CONGRUENCE_TOLERANCE && e <= MAX_INFLATION) {
					part = candidate;
					break;
				}
			}
			if (part == null) {
				return null;
			}
			
			BoxUv mapping = BoxUv.fit(captured, group);
			if (mapping == null) {
				return null;
			}
			
			// The vertices from first up to the current count belong to this group only. The rigid
			// hold and the UV range check below both use that range.
			final int first = out.vertexCount();
			emit(out, dense, biped, rig, part, rigBoxes.get(part), skinBox, mapping, captured, group, joints);
			
			// A held group has one joint at weight one on every vertex in its range.
			if (holdRigidIfItNeverReachesTheBend(out, dense, first, out.vertexCount(), canvas, group.name, joints)) {
				heldRigid.add(group.name);
			}
			
			// The emitted UVs must stay within the captured group's UV bounds.
			final float[] boxUv = uvBoundsOfGroup(captured, group);
			final float[] emittedUv = uvBoundsOfRange(out, first, out.vertexCount());
			// If a group emitted no vertices, its range bounds stay at plus and minus
			// Float.MAX_VALUE and pass this check, so the group still counts. The empty-result
			// check after the loop catches a mesh with no vertices at all.
			if (emittedUv[0] < boxUv[0] - UV_TOLERANCE || emittedUv[1] > boxUv[1] + UV_TOLERANCE
					|| emittedUv[2] < boxUv[2] - UV_TOLERANCE || emittedUv[3] > boxUv[3] + UV_TOLERANCE) {
				return null;
			}
			
			substituted++;
		}
		
		out.finish();
		
		if (substituted == 0 || out.vertexCount() == 0) {
			return null;
		}
		
		SkinWeights weights = new SkinWeights(out.vertexCount());
		for (int v = 0; v < out.vertexCount(); v++) {
			// dense holds one entry per emitted vertex in emission order, so entry v belongs to
			// vertex v of out.
			weights.store(v, dense.get(v));
		}
		
		return new Result(out, weights, substituted, heldRigid);
	}

	/** The mean vertex colour and emissive of a group; opaque white when it has no corners. */
	private static float[] averageTint(RawMesh captured, RawMesh.Group group) {
		float r = 0F;
		float g = 0F;
		float b = 0F;
		float a = 0F;
		float em = 0F;
		int n = 0;
		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int c = 0; c < 3; c++) {
				int v = captured.triangleVertex(t, c);
				r += captured.red(v);
				g += captured.green(v);
				b += captured.blue(v);
				a += captured.alpha(v);
				em += captured.emissive(v);
				n++;
			}
		}
		
		// The order r, g, b, a, emissive matches the tint arguments of addVertex in emit.
		return n == 0 ? new float[] { 1F, 1F, 1F, 1F, 0F } : new float[] { r / n, g / n, b / n, a / n, em / n };
	}

	/**
	 * Clips a triangle (three corners, each carrying position, normal, weight and uv) to the
	 * span {@code [target.min[LIMB_AXIS], target.max[LIMB_AXIS]]} and fans the remaining
	 * polygon back into triangles, returned as {@code [attribute][corner]}.
	 */
	private static List<float[][][]> clipAlongLimb(float[][] pos, float[][] normal, float[][] weight, float[][] uv, Bounds target) {
		List<float[][][]> clipped = Lists.newArrayList();
		// the growing piece: corner = position(3), normal(3), weight(dense), uv(2)
		List<float[][]> poly = Lists.newArrayList();
		for (int c = 0; c < 3; c++) {
			poly.add(new float[][] { pos[c], normal[c], weight[c], uv[c] });
		}
		
		poly = clipAgainst(poly, target.min[LIMB_AXIS], true);
		poly = clipAgainst(poly, target.max[LIMB_AXIS], false);
		
		for (int i = 1; i + 1 < poly.size(); i++) {
			float[][][] tri = new float[4][3][];
			for (int c = 0; c < 3; c++) {
				// Each piece fans from corner 0: piece i uses corners 0, i and i + 1. Two cuts of
				// a triangle leave at most five corners, so at most three pieces; fewer than three
				// corners give no piece.
				float[][] corner = poly.get(c == 0 ? 0 : i + c - 1);
				tri[0][c] = corner[0];
				tri[1][c] = corner[1];
				tri[2][c] = corner[2];
				tri[3][c] = corner[3];
			}
			
			clipped.add(tri);
		}
		
		return clipped;
	}

	/**
	 * Clips a polygon against one plane across the limb axis, keeping the side above or
	 * below it within a small tolerance; crossing edges get an interpolated corner.
	 */
	private static List<float[][]> clipAgainst(List<float[][]> poly, float cap, boolean keepAbove) {
		List<float[][]> out = Lists.newArrayList();
		for (int i = 0; i < poly.size(); i++) {
			float[][] a = poly.get(i);
			float[][] b = poly.get((i + 1) % poly.size());
			// Corners within 1/64 of the plane count as inside and are kept unmoved.
			final boolean aIn = keepAbove ? a[0][LIMB_AXIS] >= cap - CONGRUENCE_TOLERANCE : a[0][LIMB_AXIS] <= cap + CONGRUENCE_TOLERANCE;
			final boolean bIn = keepAbove ? b[0][LIMB_AXIS] >= cap - CONGRUENCE_TOLERANCE : b[0][LIMB_AXIS] <= cap + CONGRUENCE_TOLERANCE;
			if (aIn) {
				out.add(a);
			}
			
			if (aIn != bIn) {
				final float t;
				// Corners at almost the same height produce no crossing corner, which avoids
				// dividing by nearly zero. A corner kept by the tolerance may lie past the plane, so
				// the crossing is held on the edge rather than extrapolated beyond it.
				if (Math.abs(t = b[0][LIMB_AXIS] - a[0][LIMB_AXIS]) > 1E-06F) {
					out.add(mix(a, b, Math.max(0F, Math.min(1F, (cap - a[0][LIMB_AXIS]) / t))));
				}
			}
		}
		
		return out;
	}

	/** Linearly interpolates every component of two corners. */
	private static float[][] mix(float[][] a, float[][] b, float t) {
		float[][] out = new float[a.length][];
		for (int i = 0; i < a.length; i++) {
			float[] row = new float[a[i].length];
			for (int j = 0; j < row.length; j++) {
				// All components are interpolated linearly, normals included, and the normals are
				// not renormalised. For t between 0 and 1, weights that summed to one still do.
				row[j] = a[i][j] + (b[i][j] - a[i][j]) * t;
			}
			
			out[i] = row;
		}
		
		return out;
	}

	/**
	 * Appends the template part as triangles fitted to the captured box, with the captured
	 * group's box UVs and mean tint, and adds each vertex's dense template weights to
	 * {@code denseWeights}.
	 */
	private static void emit(RawMesh out, List<float[]> denseWeights, SkinnedMesh biped, TemplateRig rig, String part,
			Bounds box, Bounds skinBox, BoxUv mapping, RawMesh captured, RawMesh.Group source, int jointCount) {
		final MeshPart templatePart = biped.getPart(part);
		final List<VertexBuilder> verts = templatePart.getVertices();
		final float[] pos = biped.positions();
		final float[] posNorms = biped.normals();
		final float[] weightSet = biped.weights();
		final int[] influenceCounts = biped.affectingJointCounts();
		final int[][] jointIndices = biped.affectingJointIndices();
		final int[][] weightIndices = biped.affectingWeightIndices();

		RawMesh.Group group = out.beginGroup(source.name);
		group.texture = source.texture;
		group.renderType = source.renderType;
		// The substitute follows the original group's live transform.
		group.liveTransform = source.liveTransform;
		int[] triangle = new int[3];
		
		// Every emitted vertex carries the group's mean tint.
		final float[] sourceTint = averageTint(captured, source);
		
		// The part's triangles, three template corners at a time.
		for (int v0 = 0; v0 + 2 < verts.size(); v0 += 3) {
			final float[][] corners = new float[3][];
			final float[][] weight = new float[3][];
			final float[][] vNormal = new float[3][];
			final float[][] vUv = new float[3][];
			for (int c = 0; c < 3; c++) {
				VertexBuilder vertex = verts.get(v0 + c);
				int p = vertex.position;
				int n = vertex.normal;
				float nx = 0F;
				float ny = 1F;
				float nz = 0F;
				// A negative or out-of-range normal index falls back to +y.
				if (n >= 0 && n * 3 + 2 < posNorms.length) {
					nx = posNorms[n * 3];
					ny = posNorms[n * 3 + 1];
					nz = posNorms[n * 3 + 2];
				}
				
				// Corners on the part's faces snap to the captured box's faces.
				float lx = box.push(0, pos[p * 3], skinBox);
				float ly = box.push(1, pos[p * 3 + 1], skinBox);
				float lz = box.push(2, pos[p * 3 + 2], skinBox);
				
				corners[c] = new float[] { lx, ly, lz };
				vNormal[c] = new float[] { nx, ny, nz };
				vUv[c] = mapping.sample(lx, ly, lz, nx, ny, nz);
				
				// The template's skin weights for this position, dense over the joints.
				weight[c] = denseWeights(p, influenceCounts, jointIndices, weightIndices, weightSet, jointCount);
			}

            // Slivers with uniform weights are dropped.
            if (alwaysDegenerate(corners, weight)) {
                continue;
            }

			// Faces the captured group never drew are dropped.
			if (!mapping.draws(vNormal[0][0], vNormal[0][1], vNormal[0][2])) {
				continue;
			}

            // Clip to the captured box's length.
            final List<float[][][]> pieces = clipAlongLimb(corners, vNormal, weight, vUv, skinBox);
            for (float[][][] convexCorner : pieces) {
                for (int c = 0; c < 3; c++) {
                    float[] cPos = convexCorner[0][c];
                    float[] cNormal = convexCorner[1][c];
                    float[] cWeight = convexCorner[2][c];
                    float[] cUv = convexCorner[3][c];
                    triangle[c] = out.addVertex(cPos[0], cPos[1], cPos[2], cNormal[0], cNormal[1], cNormal[2],
                            cUv[0], cUv[1], sourceTint[0], sourceTint[1], sourceTint[2], sourceTint[3], sourceTint[4]);
                    // The weight array is added as is, so an unclipped corner's array is shared
                    // with other emitted vertices. dense grows by exactly one entry per addVertex,
                    // and the store loop in substitute relies on that.
                    denseWeights.add(cWeight);
                }

                out.addTriangle(triangle[0], triangle[1], triangle[2]);
            }
		}
	}

	/**
	 * Whether a triangle whose three corners carry identical weights is a sliver: its height
	 * over the longest edge is below {@link #SLIVER_THICKNESS}.
	 */
    private static boolean alwaysDegenerate(float[][] cornerPositions, float[][] cornerWeights) {
        // Only triangles whose three corners carry identical weight arrays can be dropped. A thin
        // triangle with differing weights is kept.
        if (!Arrays.equals(cornerWeights[0], cornerWeights[1]) || !Arrays.equals(cornerWeights[1], cornerWeights[2])) {
            return false;
        }

        float dx1 = cornerPositions[1][0] - cornerPositions[0][0];
        float dy1 = cornerPositions[1][1] - cornerPositions[0][1];
        float dz1 = cornerPositions[1][2] - cornerPositions[0][2];
        float dx2 = cornerPositions[2][0] - cornerPositions[0][0];
        float dy2 = cornerPositions[2][1] - cornerPositions[0][1];
        float dz2 = cornerPositions[2][2] - cornerPositions[0][2];
        float cx = dy1 * dz2 - dz1 * dy2;
        float cy = dz1 * dx2 - dx1 * dz2;
        float cz = dx1 * dy2 - dy1 * dx2;
        float area2 = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float longest = (float) Math.sqrt(Math.max(dx1 * dx1 + dy1 * dy1 + dz1 * dz1,
                Math.max(dx2 * dx2 + dy2 * dy2 + dz2 * dz2,
                        (cornerPositions[1][0] - cornerPositions[2][0]) * (cornerPositions[1][0] - cornerPositions[2][0])
                                + (cornerPositions[1][1] - cornerPositions[2][1]) * (cornerPositions[1][1] - cornerPositions[2][1])
                                + (cornerPositions[1][2] - cornerPositions[2][2]) * (cornerPositions[1][2] - cornerPositions[2][2]))));
        // area2 is twice the triangle's area, so area2 / longest is the height over the longest
        // edge. For example, (0,0,0), (1,0,0) and (0,0.004,0) give area2 0.004 and longest about
        // 1. The height of 0.004 is below 0.005, so the triangle is dropped. A triangle whose
        // edges are all no longer than 1e-6 is kept.
        return longest > 1.0E-6F && area2 / longest < SLIVER_THICKNESS;
    }

    private static float[] denseWeights(int logicalVertexIdx, int[] influenceCounts, int[][] jointIndices, int[][] weightIndices, float[] weightSet, int validJointCount) {
        float[] weights = new float[validJointCount];
        if (logicalVertexIdx >= 0 && logicalVertexIdx < influenceCounts.length) {
            float total = 0F;
            int influences = influenceCounts[logicalVertexIdx];
            for (int i = 0; i < influences; i++) {
                int joint = jointIndices[logicalVertexIdx][i];
                int weight = weightIndices[logicalVertexIdx][i];
                // Entries with an out-of-range joint or weight index are skipped. Influences on
                // the same joint add up. For example, joint 2 at 0.3 and joint 5 at 0.3 normalise
                // to 0.5 each.
                if (joint >= 0 && joint < validJointCount && weight >= 0 && weight < weightSet.length) {
                    weights[joint] += weightSet[weight];
                    total += weightSet[weight];
                }
            }

            // Normalise the gathered weights to sum to one.
            if (total > 1e-5F) {
                for (int j = 0; j < validJointCount; j++) {
                    weights[j] /= total;
                }
            }
        }

        // Otherwise the vertex keeps all-zero weights.
        return weights;
    }

	/** The rig's body, or the default biped mesh. */
	@Nullable
	private static SkinnedMesh bodyOf(@Nullable TemplateRig rig) {
		SkinnedMesh biped = rig == null ? null : rig.body();
		// Falls back to the default biped when there is no rig or the rig has no body.
		return biped != null ? biped : Meshes.BIPED.get();
	}

	/** The bounds of a template part's vertices, or null when the part is missing or empty. */
	@Nullable
	private static Bounds boundsOfPart(SkinnedMesh biped, String part) {
		MeshPart meshPart = biped.getPart(part);
		if (meshPart == null) {
			return null;
		}
		
		float[] pos = biped.positions();
		Bounds box = new Bounds();
		for (VertexBuilder v : meshPart.getVertices()) {
			int p = v.position;
			// Out-of-range position indices are skipped. A part with none in range gets no bounds.
			if (p >= 0 && p * 3 + 2 < pos.length) {
				box.include(pos[p * 3], pos[p * 3 + 1], pos[p * 3 + 2]);
			}
		}
		
		return box.valid() ? box : null;
	}

	/** The bounds of a captured group's triangle corners. */
	private static Bounds boundsOfGroup(RawMesh captured, RawMesh.Group group) {
		Bounds b = new Bounds();
		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int c = 0; c < 3; c++) {
				int p = captured.triangleVertex(t, c);
				b.include(captured.px(p), captured.py(p), captured.pz(p));
			}
		}
		
		return b;
	}

	/** An axis-aligned box in biped units, grown vertex by vertex. */
	private static final class Bounds {
		private final float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		private final float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };

		void include(float x, float y, float z) {
			float[] p = { x, y, z };
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], p[i]);
				max[i] = Math.max(max[i], p[i]);
			}
		}

		@Override
		public String toString() {
			return String.format("x[%.3f %.3f] y[%.3f %.3f] z[%.3f %.3f]", min[0], max[0], min[1], max[1], min[2],
					max[2]);
		}

		boolean valid() {
			// include updates all three axes together, so checking x alone tells whether any point
			// was added.
			return min[0] <= max[0];
		}

		/**
		 * The largest outward inflation of {@code other} over this box, in model units; NaN
		 * if {@code other} falls short of this box by more than the tolerance on an axis
		 * across the limb. The limb axis is exempt, since the substitute is clipped to the
		 * captured box's length.
		 */
		float inflationTo(Bounds other) {
			float inflation = 0F;
			for (int axis = 0; axis < 3; axis++) {
				float over = other.max[axis] - max[axis];
				float under = min[axis] - other.min[axis];
				
				// The limb axis is exempt from the short-fall check, so a limb box may be shorter
				// than its part along y. Its over and under values still count toward the
				// inflation.
				if (axis != LIMB_AXIS && (over < -CONGRUENCE_TOLERANCE || under < -CONGRUENCE_TOLERANCE)) {
					return Float.NaN;
				}
				
				inflation = Math.max(inflation, Math.max(over, under));
			}
			
			return inflation;
		}

		/**
		 * Maps one coordinate from this box to {@code target}: a coordinate on one of this
		 * box's faces snaps to the target's matching face, an interior one stays.
		 */
		float push(int axis, float value, Bounds target) {
			// Max is tested first, so on an axis thinner than 2/64 a coordinate near both faces
			// snaps to the target's max.
			if (value >= max[axis] - CONGRUENCE_TOLERANCE) {
				return target.max[axis];
			}
			
			if (value <= min[axis] + CONGRUENCE_TOLERANCE) {
				return target.min[axis];
			}
			
			return value;
		}
	}

	/** A per-face affine map from position to UV, fitted to a captured box-mapped group. */
	private static final class BoxUv {
		/** maps[face] = { u_p, u_q, u_0, v_p, v_q, v_0 }; null where no fit was found. */
		private final float[][] maps = new float[6][];

		/** Whether any geometry exists on a face at all, fitted or not. */
		private final boolean[] drawn = new boolean[6];

		/**
		 * @return the fitted box map, or null when no face could be fitted or any corner's
		 *         UV is off by more than {@link #MAX_UV_ERROR_TEXELS}.
		 */
		@Nullable
		static BoxUv fit(RawMesh captured, RawMesh.Group group) {
			BoxUv fit = new BoxUv();
			
			// Least squares per face over (u, v, 1) <- (p, q, 1), where (p, q) are the
			// face's two free axes in cyclic order after the face's axis.
			final double[][] A = new double[6][9];
			final double[][] b = new double[6][6];
			
			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int c = 0; c < 3; c++) {
					int v = captured.triangleVertex(t, c);
					int face = faceOf(captured.nx(v), captured.ny(v), captured.nz(v));
					if (face < 0) {
						continue;
					}
					
					fit.drawn[face] = true;
					int axis = face >> 1;
					// For +x the free axes are (y, z), for +y they are (z, x), and for +z they are
					// (x, y).
					float p = component(captured, v, (axis + 1) % 3);
					float q = component(captured, v, (axis + 2) % 3);
					double[] row = { p, q, 1D };
					for (int i = 0; i < 3; i++) {
						for (int k = 0; k < 3; k++) {
							// A accumulates the normal equations as the sum of row times row
							// transposed. b holds the u sums in its first three entries and the v
							// sums in its last three.
							A[face][i * 3 + k] += row[i] * row[k];
						}
						
						b[face][i] += row[i] * captured.u(v);
						b[face][3 + i] += row[i] * captured.v(v);
					}
				}
			}
			
			boolean anyFit = false;
			for (int face = 0; face < 6; face++) {
				// A face with no corners, or whose corners are collinear in (p, q), gives a
				// singular system and no map.
				float[] sol = solve(A[face], b[face]);
				if (sol != null) {
					fit.maps[face] = sol;
					anyFit = true;
				}
			}
			
			if (!anyFit) {
				return null;
			}
			
			// The map must reproduce every captured corner's UV within half a texel.
			float worst = 0F;
			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int c = 0; c < 3; c++) {
					int v = captured.triangleVertex(t, c);
					float[] uv = fit.sample(captured.px(v), captured.py(v), captured.pz(v),
							captured.nx(v), captured.ny(v), captured.nz(v));
					worst = Math.max(worst, Math.max(
							Math.abs(uv[0] - captured.u(v)), Math.abs(uv[1] - captured.v(v))));
				}
			}
			// The error is in UV units, and times 64 it is in texels. A worst error above
			// 0.0078125 in UV therefore rejects the fit.
			if (worst * 64.0F > MAX_UV_ERROR_TEXELS) {
				return null;
			}
			
			return fit;
		}

		/** Whether captured geometry lies on the face this normal points to. */
		boolean draws(float nx, float ny, float nz) {
			int face = faceOf(nx, ny, nz);
			return face >= 0 && drawn[face];
		}

		float[] sample(float lx, float ly, float lz, float nx, float ny, float nz) {
			int face = faceOf(nx, ny, nz);
			// A face without a fitted map samples (0, 0). In fit's own check, such a corner passes
			// only if its UV lies near (0, 0).
			if (face < 0 || maps[face] == null) {
				return new float[2];
			}
			
			int axis = face >> 1;
			float[] pos = { lx, ly, lz };
			float p = pos[(axis + 1) % 3];
			float q = pos[(axis + 2) % 3];
			float[] m = maps[face];
			return new float[] { m[0] * p + m[1] * q + m[2], m[3] * p + m[4] * q + m[5] };
		}

		private static float component(RawMesh mesh, int v, int axis) {
			return axis == 0 ? mesh.px(v) : axis == 1 ? mesh.py(v) : mesh.pz(v);
		}

		/** {@code 2 * axis + side}, or -1 for a face-less (zero) normal. */
		private static int faceOf(float nx, float ny, float nz) {
			float ax = Math.abs(nx);
			float ay = Math.abs(ny);
			float az = Math.abs(nz);
			if (ax >= ay && ax >= az) {
				// The face index is 2 * axis, plus 1 for a negative normal, so face >> 1 recovers
				// the axis. Ties favour x, then y. Normals are not normalised here, so the 1E-4
				// floor applies to the raw component.
				return ax < 1E-4F ? -1 : nx > 0 ? 0 : 1;
			}
			
			if (ay >= az) {
				return ay < 1E-4F ? -1 : ny > 0 ? 2 : 3;
			}
			
			return az < 1E-4F ? -1 : nz > 0 ? 4 : 5;
		}

		/** Gauss-Jordan elimination of one 3x3 system with two right-hand sides; null when singular. */
		@Nullable
		private static float[] solve(double[] a, double[] b) {
			double[][] m = new double[3][5];
			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 3; k++) {
					m[i][k] = a[i * 3 + k];
				}
				
				m[i][3] = b[i];
				m[i][4] = b[3 + i];
			}
			
			for (int col = 0; col < 3; col++) {
				int pivot = col;
				for (int row = col + 1; row < 3; row++) {
					if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) {
						pivot = row;
					}
				}
				
				// Partial pivoting picks the largest entry in the column. A pivot below 1e-9
				// counts as singular.
				if (Math.abs(m[pivot][col]) < 1E-9D) {
					return null;
				}
				
				double[] tmp = m[col];
				m[col] = m[pivot];
				m[pivot] = tmp;
				for (int row = 0; row < 3; row++) {
					if (row == col) {
						continue;
					}
					
					double f = m[row][col] / m[col][col];
					for (int k = col; k < 5; k++) {
						m[row][k] -= f * m[col][k];
					}
				}
			}
			
			// After full elimination only the diagonal remains, so each unknown is its right-hand
			// side over the diagonal. The first three values are u's coefficients for p, q and 1;
			// the last three are v's.
			return new float[] { (float) (m[0][3] / m[0][0]), (float) (m[1][3] / m[1][1]),
					(float) (m[2][3] / m[2][2]), (float) (m[0][4] / m[0][0]), (float) (m[1][4] / m[1][1]),
					(float) (m[2][4] / m[2][2]) };
		}
	}

	/** The UV bounds { minU, maxU, minV, maxV } of a group's triangle corners. */
	private static float[] uvBoundsOfGroup(RawMesh captured, RawMesh.Group group) {
		float[] bounds = new float[] { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int c = 0; c < 3; c++) {
				int p = captured.triangleVertex(t, c);
				bounds[0] = Math.min(bounds[0], captured.u(p));
				bounds[1] = Math.max(bounds[1], captured.u(p));
				bounds[2] = Math.min(bounds[2], captured.v(p));
				bounds[3] = Math.max(bounds[3], captured.v(p));
			}
		}

		return bounds;
	}

    private static float[] uvBoundsOfRange(RawMesh mesh, int firstVertex, int lastVertex) {
        float[] bounds = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = firstVertex; v < lastVertex; v++) {
            bounds[0] = Math.min(bounds[0], mesh.u(v));
            bounds[1] = Math.max(bounds[1], mesh.u(v));
            bounds[2] = Math.min(bounds[2], mesh.v(v));
            bounds[3] = Math.max(bounds[3], mesh.v(v));
        }
        return bounds;
    }

    /**
     * Binds a group's vertices to one joint when its painted texels lie almost entirely on
     * one side of the weight boundary: the lowest height where the dominant joint differs
     * from the bottom vertex's. If the minority side's painted share is at most
     * {@link #MINORITY_SHARE}, every vertex follows the majority side's joint.
     *
     * @return whether this group was held rigid
     */
    private static boolean holdRigidIfItNeverReachesTheBend(RawMesh mesh, List<float[]> dense, int from, int to,
                                                            @Nullable TextureCoverage canvas, String group, int joints) {
        if (canvas == null || to <= from) {
            return false;
        }

        // Among vertices of equal height, the earliest one is kept.
        int bottom = from;
        int top = from;
        for (int v = from; v < to; v++) {
            if (mesh.py(v) < mesh.py(bottom)) {
                bottom = v;
            }
            if (mesh.py(v) > mesh.py(top)) {
                top = v;
            }
        }
        int below = dominantOf(dense.get(bottom), joints);

        // The boundary is the lowest vertex whose dominant joint differs from the bottom's.
        float boundary = Float.NaN;
        for (int v = from; v < to; v++) {
            if (dominantOf(dense.get(v), joints) != below
                    && (Float.isNaN(boundary) || mesh.py(v) < boundary)) {
                boundary = mesh.py(v);
            }
        }
        if (Float.isNaN(boundary)) {
            return false;
        }

        // from / 3 and (to - from) / 3 turn the vertex range into a triangle range. This holds
        // because emit gives every triangle three fresh vertices and only emit appends to this
        // mesh.
        float[] split = canvas.paintedSplit(mesh, from / 3, (to - from) / 3, boundary);
        float total = split[0] + split[1];
        if (total <= 0F) {
            return false;
        }

        // Only a small minority of painted texels may lie on the other side of the boundary.
        if (Math.min(split[0], split[1]) / total > MINORITY_SHARE) {
            return false;
        }

        // The side holding the majority of painted texels decides the joint.
        int mine = split[0] >= split[1] ? below : dominantOf(dense.get(top), joints);
        float[] hold = new float[joints];
        hold[mine] = 1F;
        for (int v = from; v < to; v++) {
            // Every vertex gets the same hold array, so entries in dense may share one array.
            // Replace entries; never write into them in place.
            dense.set(v, hold);
        }

        return true;
    }

    private static int dominantOf(float[] dense, int joints) {
        int best = 0;
        // Ties go to the lower joint index, and all-zero weights give joint 0.
        for (int j = 1; j < joints; j++) {
            if (dense[j] > dense[best]) {
                best = j;
            }
        }
        return best;
    }

	private PartSubstitution() {
	}
}
