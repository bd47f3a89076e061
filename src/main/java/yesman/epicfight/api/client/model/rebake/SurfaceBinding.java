package yesman.epicfight.api.client.model.rebake;

import java.util.Arrays;

/**
 * Binds mesh vertices to nearby triangles of a rest surface.
 *
 * <p>
 * A vertex is bound to up to four nearby rest triangles. Each binding stores the
 * barycentric coordinates of the closest point on the triangle together with the
 * vertex offset and normal expressed in that triangle's local frame, so the
 * vertex can be reconstructed when the triangles are deformed.
 */
public final class SurfaceBinding
{
	/** Up to four nearby rest triangles contribute to one bound vertex. */
	private static final int ANCHORS = 4;

	/** {@code vertexCount * 4}; triangle index of each anchor. */
	private final int[] triangle;

	/** {@code vertexCount * 4 * 3} rest-frame barycentric coordinates. */
	private final float[] bary;

	/**
	 * {@code vertexCount * 4 * 3}; local-frame offset from the closest surface point.
	 * Components are {@code (tangent, bitangent, normal)}.
	 */
	private final float[] offset;

	/** Blend weight for each stored anchor of a bound vertex. */
	private final float[] influence;

	/** Whether the vertex has been bound to at least one usable triangle. */
	private final boolean[] bound;

	/** {@code vertexCount * 4 * 3}; rest-vertex normal in each local frame. */
	private final float[] normalLocal;

	private int boundCount;

	private SurfaceBinding(int vertexCount)
	{
		this.triangle = new int[vertexCount * ANCHORS];
		this.bary = new float[vertexCount * ANCHORS * 3];
		this.offset = new float[vertexCount * ANCHORS * 3];
		this.influence = new float[vertexCount * ANCHORS];
		this.bound = new boolean[vertexCount];
		this.normalLocal = new float[vertexCount * ANCHORS * 3];
	}

	/** Number of bound vertices. */
	public int boundCount()
	{
		return this.boundCount;
	}

	/** Whether this vertex carries a surface binding. */
	public boolean isBound(int vertex)
	{
		return this.bound[vertex];
	}

	/**
	 * Derives the surface binding of every mesh vertex from the rest triangles.
	 *
	 * <p>
	 * A triangle is considered for a vertex only when its closest point lies
	 * within 0.125 units of it. The four closest such triangles are kept and
	 * weighted by inverse distance.
	 */
	public static SurfaceBinding bind(RawMesh mesh, float[] restCorners, int triangleCount)
	{
		// Cost is one closest-point test for every vertex and face pair.
		final SurfaceBinding binding = new SurfaceBinding(mesh.vertexCount());
		final float[] scratchBary = new float[3];
		final float[] frame = new float[9];
		final int[] candidates = new int[ANCHORS];
		final float[] distances = new float[ANCHORS];
		final float[] candidateBary = new float[ANCHORS * 3];

		for (int vertex = 0; vertex < mesh.vertexCount(); vertex++)
		{
			final float px = mesh.px(vertex);
			final float py = mesh.py(vertex);
			final float pz = mesh.pz(vertex);
			// These arrays are shared across vertices and must be reset each time; -1 marks an
			// empty slot.
			Arrays.fill(candidates, -1);
			// Seeding every slot with the squared radius, 0.125² = 0.015625, makes it the
			// rejection bound: a face enters only when strictly closer than the current fourth
			// slot, so on a tie the earlier face stays.
			Arrays.fill(distances, RebakeConfig.SURFACE_BIND_DISTANCE * RebakeConfig.SURFACE_BIND_DISTANCE);

			for (int face = 0; face < triangleCount; face++)
			{
				final float distanceSq = closestOnTriangle(restCorners, face, px, py, pz, scratchBary);
				if (distanceSq >= distances[ANCHORS - 1])
				{
					continue;
				}

				// insertion into the sorted list of closest candidates
				int slot = ANCHORS - 1;
				// Shifts worse candidates one slot back, dropping the old fourth, so distances,
				// faces and barycentric triples stay ordered from closest to farthest.
				while (slot > 0 && distanceSq < distances[slot - 1])
				{
					distances[slot] = distances[slot - 1];
					candidates[slot] = candidates[slot - 1];
					System.arraycopy(candidateBary, (slot - 1) * 3, candidateBary, slot * 3, 3);
					slot--;
				}
				distances[slot] = distanceSq;
				candidates[slot] = face;
				System.arraycopy(scratchBary, 0, candidateBary, slot * 3, 3);
			}

			// No face came within the radius, so the vertex stays unbound and all its slots keep
			// influence 0.
			if (candidates[0] < 0)
			{
				continue;
			}
			float weightSum = 0.0F;
			for (int anchor = 0; anchor < ANCHORS; anchor++)
			{
				final int face = candidates[anchor];
				if (face < 0 || !buildFrame(restCorners, face, frame))
				{
					// An influence of 0 marks an unused slot whose triangle entry is left at 0,
					// which is why evaluate tests the weight before the face.
					binding.influence[vertex * ANCHORS + anchor] = 0.0F;
					continue;
				}
				final int slot = vertex * ANCHORS + anchor;
				final int offsetBase = slot * 3;
				final float b0 = candidateBary[anchor * 3];
				final float b1 = candidateBary[anchor * 3 + 1];
				final float b2 = candidateBary[anchor * 3 + 2];
				// Rebuilds the rest closest point from its barycentric triple; corners hold nine
				// floats per face, a, b and c each as x, y, z.
				final float ox = restCorners[face * 9] * b0 + restCorners[face * 9 + 3] * b1 + restCorners[face * 9 + 6] * b2;
				final float oy = restCorners[face * 9 + 1] * b0 + restCorners[face * 9 + 4] * b1 + restCorners[face * 9 + 7] * b2;
				final float oz = restCorners[face * 9 + 2] * b0 + restCorners[face * 9 + 5] * b1 + restCorners[face * 9 + 8] * b2;
				final float dx = px - ox;
				final float dy = py - oy;
				final float dz = pz - oz;

				binding.triangle[slot] = face;
				System.arraycopy(candidateBary, anchor * 3, binding.bary, offsetBase, 3);
				// The frame rows are orthonormal, so dotting with them projects into (tangent,
				// bitangent, normal); evaluate applies the transpose to bring the vector back.
				binding.offset[offsetBase] = dx * frame[0] + dy * frame[1] + dz * frame[2];
				binding.offset[offsetBase + 1] = dx * frame[3] + dy * frame[4] + dz * frame[5];
				binding.offset[offsetBase + 2] = dx * frame[6] + dy * frame[7] + dz * frame[8];
				final float nx = mesh.nx(vertex);
				final float ny = mesh.ny(vertex);
				final float nz = mesh.nz(vertex);
				binding.normalLocal[offsetBase] = nx * frame[0] + ny * frame[1] + nz * frame[2];
				binding.normalLocal[offsetBase + 1] = nx * frame[3] + ny * frame[4] + nz * frame[5];
				binding.normalLocal[offsetBase + 2] = nx * frame[6] + ny * frame[7] + nz * frame[8];
				// The 1e-3 term keeps a vertex lying on the surface from dividing by zero:
				// distance 0 gives a weight of 1000, distance 0.1 gives about 9.9.
				final float weight = 1.0F / (float) (Math.sqrt(distances[anchor]) + 1.0e-3F);
				binding.influence[slot] = weight;
				weightSum += weight;
			}
			// Every candidate face was degenerate, so the vertex stays unbound instead of dividing
			// by zero.
			if (weightSum <= 0.0F)
			{
				continue;
			}
			for (int anchor = 0; anchor < ANCHORS; anchor++)
			{
				binding.influence[vertex * ANCHORS + anchor] /= weightSum;
			}
			binding.bound[vertex] = true;
			binding.boundCount++;
		}
		return binding;
	}

	/**
	 * Reconstructs a bound vertex position and normal from the deformed triangles.
	 *
	 * @return {@code false} if the vertex is not bound or too few of its anchor
	 *         triangles produced a usable frame
	 */
	public boolean evaluate(int vertex, float[] deformedCorners, float[] dest, float[] normalDest)
	{
		if (!this.bound[vertex])
		{
			return false;
		}
		// A fresh frame per call keeps evaluate free of shared scratch state.
		final float[] frame = new float[9];
		float ox = 0.0F;
		float oy = 0.0F;
		float oz = 0.0F;
		float normalX = 0.0F;
		float normalY = 0.0F;
		float normalZ = 0.0F;
		float influenceSum = 0.0F;
		for (int anchor = 0; anchor < ANCHORS; anchor++)
		{
			final int slot = vertex * ANCHORS + anchor;
			final float weight = this.influence[slot];
			final int face = this.triangle[slot];
			if (weight <= 0.0F || face < 0 || !buildFrame(deformedCorners, face, frame))
			{
				continue;
			}
			final int o = slot * 3;
			final float b0 = this.bary[o];
			final float b1 = this.bary[o + 1];
			final float b2 = this.bary[o + 2];
			final float px = deformedCorners[face * 9] * b0
					+ deformedCorners[face * 9 + 3] * b1
					+ deformedCorners[face * 9 + 6] * b2;
			final float py = deformedCorners[face * 9 + 1] * b0
					+ deformedCorners[face * 9 + 4] * b1
					+ deformedCorners[face * 9 + 7] * b2;
			final float pz = deformedCorners[face * 9 + 2] * b0
					+ deformedCorners[face * 9 + 5] * b1
					+ deformedCorners[face * 9 + 8] * b2;
			final float local0 = this.offset[o];
			final float local1 = this.offset[o + 1];
			final float local2 = this.offset[o + 2];
			// The columns of the deformed frame map the stored local offset to world space, so the
			// offset follows the triangle's rotation but keeps its rest length.
			ox += weight * (px + frame[0] * local0 + frame[3] * local1 + frame[6] * local2);
			oy += weight * (py + frame[1] * local0 + frame[4] * local1 + frame[7] * local2);
			oz += weight * (pz + frame[2] * local0 + frame[5] * local1 + frame[8] * local2);

			final float normalLocal0 = this.normalLocal[o];
			final float normalLocal1 = this.normalLocal[o + 1];
			final float normalLocal2 = this.normalLocal[o + 2];
			normalX += weight * (frame[0] * normalLocal0 + frame[3] * normalLocal1 + frame[6] * normalLocal2);
			normalY += weight * (frame[1] * normalLocal0 + frame[4] * normalLocal1 + frame[7] * normalLocal2);
			normalZ += weight * (frame[2] * normalLocal0 + frame[5] * normalLocal1 + frame[8] * normalLocal2);
			influenceSum += weight;
		}
		// Influences were normalized to sum to 1 at bind time, so this rejects the vertex once
		// anchors holding at least half of that weight have degenerated; the division below
		// rescales the survivors to a full weighted average.
		if (influenceSum < 0.5F)
		{
			return false;
		}
		dest[0] = ox / influenceSum;
		dest[1] = oy / influenceSum;
		dest[2] = oz / influenceSum;
		normalDest[0] = normalX;
		normalDest[1] = normalY;
		normalDest[2] = normalZ;
		return true;
	}

	/**
	 * Orthonormalizes one triangle into an edge-aligned local basis.
	 * {@code dest} receives nine components: tangent, bitangent and geometric
	 * normal. Returns {@code false} for degenerate triangles.
	 */
	private static boolean buildFrame(float[] corners, int triangle, float[] dest)
	{
		final int o = triangle * 9;
		final float ax = corners[o];
		final float ay = corners[o + 1];
		final float az = corners[o + 2];
		final float ux = corners[o + 3] - ax;
		final float uy = corners[o + 4] - ay;
		final float uz = corners[o + 5] - az;
		final float vx = corners[o + 6] - ax;
		final float vy = corners[o + 7] - ay;
		final float vz = corners[o + 8] - az;
		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;
		final float nLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		final float uLength = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		// A zero cross product also covers a zero-length first edge; dest is left untouched on
		// failure.
		if (nLength < 1.0e-9F || uLength < 1.0e-9F)
		{
			return false;
		}
		nx /= nLength;
		ny /= nLength;
		nz /= nLength;
		final float tx = ux / uLength;
		final float ty = uy / uLength;
		final float tz = uz / uLength;
		dest[0] = tx;
		dest[1] = ty;
		dest[2] = tz;
		// The bitangent is n × t, so (t, b, n) is a right-handed orthonormal basis with t along
		// edge a→b.
		dest[3] = ny * tz - nz * ty;
		dest[4] = nz * tx - nx * tz;
		dest[5] = nx * ty - ny * tx;
		dest[6] = nx;
		dest[7] = ny;
		dest[8] = nz;
		return true;
	}

	/** Exact point/triangle closest test; writes barycentric coordinates to {@code out}. */
	private static float closestOnTriangle(float[] corners, int triangle, float px, float py, float pz, float[] out)
	{
		final int o = triangle * 9;
		final float ax = corners[o], ay = corners[o + 1], az = corners[o + 2];
		final float bx = corners[o + 3], by = corners[o + 4], bz = corners[o + 5];
		final float cx = corners[o + 6], cy = corners[o + 7], cz = corners[o + 8];
		final float abx = bx - ax;
		final float aby = by - ay;
		final float abz = bz - az;
		final float acx = cx - ax;
		final float acy = cy - ay;
		final float acz = cz - az;
		final float apx = px - ax;
		final float apy = py - ay;
		final float apz = pz - az;
		final float d1 = abx * apx + aby * apy + abz * apz;
		final float d2 = acx * apx + acy * apy + acz * apz;
		float v = 0.0F;
		float w = 0.0F;

		// Region of vertex a: v and w stay 0, giving barycentric (1, 0, 0).
		if (d1 <= 0.0F && d2 <= 0.0F)
		{
			// past a
		}
		else
		{
			final float bpx = px - bx;
			final float bpy = py - by;
			final float bpz = pz - bz;
			final float d3 = abx * bpx + aby * bpy + abz * bpz;
			final float d4 = acx * bpx + acy * bpy + acz * bpz;
			final float cpx = px - cx;
			final float cpy = py - cy;
			final float cpz = pz - cz;
			final float d5 = abx * cpx + aby * cpy + abz * cpz;
			final float d6 = acx * cpx + acy * cpy + acz * cpz;
			final float vc = d1 * d4 - d3 * d2;
			final float vb = d5 * d2 - d1 * d6;
			final float va = d3 * d6 - d5 * d4;
			// Regions are tested as edge ab, edge ac, edge bc, vertex b, vertex c, then the
			// interior; each sets v and w so the closest point is a + v·ab + w·ac. An edge is
			// taken only when its denominator, its length squared, is above zero, so a zero-length
			// edge falls through to the regions that still hold its points.
			if (vc <= 0.0F && d1 >= 0.0F && d3 <= 0.0F && d1 > d3)
			{
				// d1 - d3 equals |ab|².
				v = d1 / (d1 - d3);
			}
			else if (vb <= 0.0F && d2 >= 0.0F && d6 <= 0.0F && d2 > d6)
			{
				w = d2 / (d2 - d6);
			}
			else if (va <= 0.0F && (d4 - d3) >= 0.0F && (d5 - d6) >= 0.0F && (d4 - d3) + (d5 - d6) > 0.0F)
			{
				w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
				v = 1.0F - w;
			}
			else if (d3 >= 0.0F && d4 <= d3)
			{
				v = 1.0F;
			}
			else if (d6 >= 0.0F && d5 <= d6)
			{
				w = 1.0F;
			}
			else
			{
				// va, vb and vc are proportional to the sub-triangle areas opposite a, b and c.
				final float denom = 1.0F / (va + vb + vc);
				v = vb * denom;
				w = vc * denom;
			}
		}
		out[0] = 1.0F - v - w;
		out[1] = v;
		out[2] = w;
		final float qx = ax + abx * v + acx * w;
		final float qy = ay + aby * v + acy * w;
		final float qz = az + abz * v + acz * w;
		final float dx = px - qx;
		final float dy = py - qy;
		final float dz = pz - qz;
		// Squared distance, compared against the squared radius in bind.
		return dx * dx + dy * dy + dz * dz;
	}
}
