package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.floats.FloatAVLTreeSet;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A raw triangle mesh: vertices with position, normal, UV and colour, the
 * recorded faces, and named <b>groups</b> of consecutive faces. Every group
 * keeps its texture, render type and {@link Group#liveTransform}.
 */
public final class RawMesh {
	/**
	 * A contiguous run of faces and triangles sharing a name, texture and
	 * render type.
	 */
	public static final class Group {
		public final String name;

		/** First triangle of the group. */
		public final int firstTriangle;
		/** Triangle count of the group. */
		public int triangleCount;

		/** First recorded face of the group. */
		public final int firstFace;
		/** Recorded face count of the group, triangles and quads. */
		public int faceCount;

		/** Live transform of the group, or null when there is none. */
		@Nullable
		public Supplier<OpenMatrix4f> liveTransform;

		/** Texture and render type of the group. */
		@Nullable
		public ResourceLocation texture;
		@Nullable
		public RenderType renderType;

		Group(String name, int firstTriangle, int firstFace) {
			this.name = name;
			this.firstTriangle = firstTriangle;
			this.firstFace = firstFace;
		}

		public boolean isEmpty() {
			// Every face emits at least one triangle, so a group with faces is never empty.
			return this.triangleCount == 0;
		}

		@Override
		public String toString() {
			return this.name + "[" + this.triangleCount + " tris]";
		}
	}

	// Positions, three floats per vertex.
	private final FloatArrayList positions = new FloatArrayList();

	// Normals, three floats per vertex, and UVs, two floats per vertex.
	private final FloatArrayList normals = new FloatArrayList();
	private final FloatArrayList uvs = new FloatArrayList();

	// Interleaved r, g, b, a, emissive per vertex - 5 floats.
	private final FloatArrayList colours = new FloatArrayList();

	// Triangle list, three vertices per triangle. A quad contributes two.
	private final IntArrayList triangles = new IntArrayList();

	// Recorded faces, four vertices per record (the last negative for a triangle).
	private final IntArrayList faces = new IntArrayList();

	private final List<Group> groups = Lists.newArrayList();
	private Group current;

	/**
	 * Starts a new group; every face added before the next call belongs to
	 * it. An empty group in progress is dropped rather than kept.
	 */
	public Group beginGroup(String name) {
		this.closeEmptyCurrent();
		// Groups start at the current counts and faces are only appended, so each group's faces
		// form one contiguous range.
		this.current = new Group(name, this.triangleCount(), this.faceCount());
		this.groups.add(this.current);

		return this.current;
	}

	private void closeEmptyCurrent() {
		if (this.current != null && this.current.isEmpty()) {
			// The group in progress is always the last entry, because beginGroup appends it.
			this.groups.remove(this.groups.size() - 1);
			this.current = null;
		}
	}

	/** Closes the current group; call once when all faces are added. */
	public void finish() {
		this.closeEmptyCurrent();
		// Faces added after this belong to no group, and every copy and regroup method skips them.
		this.current = null;
	}

	/** Appends an opaque white, non-emissive vertex and returns its index. */
	public int addVertex(float px, float py, float pz, float nx, float ny, float nz, float u, float v) {
		return this.addVertex(px, py, pz, nx, ny, nz, u, v, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F);
	}

	/** Appends a tinted, opaque, non-emissive vertex and returns its index. */
	public int addVertex(float px, float py, float pz, float nx, float ny, float nz, float u, float v, float red, float green, float blue) {
		return this.addVertex(px, py, pz, nx, ny, nz, u, v, red, green, blue, 1.0F, 0.0F);
	}

	/** Appends a tinted, non-emissive vertex with the given alpha and returns its index. */
	public int addVertex(float px, float py, float pz, float nx, float ny, float nz, float u, float v, float red, float green, float blue, float alpha) {
		return this.addVertex(px, py, pz, nx, ny, nz, u, v, red, green, blue, alpha, 0.0F);
	}

	/**
	 * Appends a vertex with colour, alpha and emissive value and returns its
	 * index.
	 */
	public int addVertex(float px, float py, float pz, float nx, float ny, float nz, float u, float v, float red, float green, float blue, float alpha, float emissive) {
		// The index is read before appending, because vertexCount derives from the size of
		// positions.
		int index = this.vertexCount();
		this.positions.add(px);
		this.positions.add(py);
		this.positions.add(pz);
		this.normals.add(nx);
		this.normals.add(ny);
		this.normals.add(nz);
		this.uvs.add(u);
		this.uvs.add(v);
		this.colours.add(red);
		this.colours.add(green);
		this.colours.add(blue);
		this.colours.add(alpha);
		this.colours.add(emissive);

		return index;
	}

	/** The red component of the vertex colour at {@code vertex}. */
	public float red(int vertex) {
		return this.colours.getFloat(vertex * 5);
	}

	/** The green component of the vertex colour at {@code vertex}. */
	public float green(int vertex) {
		return this.colours.getFloat(vertex * 5 + 1);
	}

	/** The blue component of the vertex colour at {@code vertex}. */
	public float blue(int vertex) {
		return this.colours.getFloat(vertex * 5 + 2);
	}

	/** The alpha of the vertex colour at {@code vertex}. */
	public float alpha(int vertex) {
		return this.colours.getFloat(vertex * 5 + 3);
	}

	/** The emissive value of {@code vertex}. */
	public float emissive(int vertex) {
		return this.colours.getFloat(vertex * 5 + 4);
	}

	/** Whether any vertex is not opaque white or is emissive. */
	public boolean anyTinted() {
		for (int vertex = 0; vertex < this.vertexCount(); vertex++) {
			// The 0.001 tolerances let near-white, near-zero-emissive vertices count as untinted.
			if ((this.red(vertex) < 0.999F) || (this.green(vertex) < 0.999F)
					|| (this.blue(vertex) < 0.999F) || (this.alpha(vertex) < 0.999F)
					|| (this.emissive(vertex) > 0.001F)) {
				return true;
			}
		}

		return false;
	}

	/** The interleaved colour and emissive values, 5 floats per vertex. */
	public float[] colourArray() {
		return this.colours.toFloatArray();
	}

	/** Adds one triangle to the current group. */
	public void addTriangle(int a, int b, int c) {
		// A fourth corner of -1 marks a triangle; every reader treats any negative fourth corner
		// as a triangle.
		this.recordFace(a, b, c, -1);
		this.emitTriangle(a, b, c);
	}

	/**
	 * Adds the quad, split into two triangles along the a-c diagonal.
	 */
	public void addQuad(int a, int b, int c, int d) {
		this.recordFace(a, b, c, d);
		this.emitTriangle(a, b, c);
		// Both halves keep the quad's winding order.
		this.emitTriangle(a, c, d);
	}

	private void recordFace(int a, int b, int c, int d) {
		this.faces.add(a);
		this.faces.add(b);
		this.faces.add(c);
		this.faces.add(d);

		if (this.current != null) {
			this.current.faceCount++;
		}
	}

	private void emitTriangle(int a, int b, int c) {
		this.triangles.add(a);
		this.triangles.add(b);
		this.triangles.add(c);

		if (this.current != null) {
			this.current.triangleCount++;
		}
	}

	/** Recorded face count, triangles and quads. */
	public int faceCount() {
		// Triangles also take four ints here, so each record is exactly 4 ints.
		return this.faces.size() / 4;
	}

	public int vertexCount() {
		return this.positions.size() / 3;
	}

	public int triangleCount() {
		return this.triangles.size() / 3;
	}

	public boolean isEmpty() {
		return this.triangles.isEmpty();
	}

	/**
	 * This returns the list itself, not a copy.
	 */
	public List<Group> groups() {
		return this.groups;
	}

	public float px(int vertex) {
		return this.positions.getFloat(vertex * 3);
	}

	public float py(int vertex) {
		return this.positions.getFloat(vertex * 3 + 1);
	}

	public float pz(int vertex) {
		return this.positions.getFloat(vertex * 3 + 2);
	}

	public float nx(int vertex) {
		return this.normals.getFloat(vertex * 3);
	}

	public float ny(int vertex) {
		return this.normals.getFloat(vertex * 3 + 1);
	}

	public float nz(int vertex) {
		return this.normals.getFloat(vertex * 3 + 2);
	}

	public float u(int vertex) {
		return this.uvs.getFloat(vertex * 2);
	}

	public float v(int vertex) {
		return this.uvs.getFloat(vertex * 2 + 1);
	}

	/** Vertex index of the given corner (0-2) of {@code triangle}. */
	public int triangleVertex(int triangle, int corner) {
		return this.triangles.getInt(triangle * 3 + corner);
	}

	public float[] positionArray() {
		return this.positions.toFloatArray();
	}

	public float[] normalArray() {
		return this.normals.toFloatArray();
	}

	public float[] uvArray() {
		return this.uvs.toFloatArray();
	}

	/**
	 * Negates X and mirrors Y against {@code yFlip}, negating the X and Y of
	 * the normals to match.
	 */
	public void flipVanillaOrientation(float yFlip) {
		for (int i = 0; i < this.vertexCount(); i++) {
			this.positions.set(i * 3, -this.positions.getFloat(i * 3));
			// Negating X and mirroring Y are two reflections, which make a rotation. Triangle
			// winding therefore still faces outward, and normal Z stays as it is.
			this.positions.set(i * 3 + 1, yFlip - this.positions.getFloat(i * 3 + 1));

			this.normals.set(i * 3, -this.normals.getFloat(i * 3));
			this.normals.set(i * 3 + 1, -this.normals.getFloat(i * 3 + 1));
		}
	}

	/** Joins two meshes into a new one, shifting the indices of each; groups keep their live transforms. */
	public static RawMesh concat(RawMesh first, RawMesh second) {
		RawMesh out = new RawMesh();

		for (RawMesh source : new RawMesh[] {first, second}) {
			// Source vertices are copied in order, so source vertex v becomes vertexOffset + v in
			// the output. Vertices used by no kept face are still copied.
			int vertexOffset = out.vertexCount();

			for (int v = 0; v < source.vertexCount(); v++) {
				out.copyVertex(source, v);
			}

			for (Group group : source.groups) {
				if (group.isEmpty()) {
					continue;
				}

				Group copy = out.beginGroup(group.name);
				copy.texture = group.texture;
				copy.renderType = group.renderType;
				copy.liveTransform = group.liveTransform;

				for (int f = group.firstFace; f < group.firstFace + group.faceCount; f++) {
					int a = source.faces.getInt(f * 4);
					int b = source.faces.getInt(f * 4 + 1);
					int c = source.faces.getInt(f * 4 + 2);
					int d = source.faces.getInt(f * 4 + 3);

					if (d < 0) {
						out.addTriangle(a + vertexOffset, b + vertexOffset, c + vertexOffset);
					} else {
						out.addQuad(a + vertexOffset, b + vertexOffset, c + vertexOffset, d + vertexOffset);
					}
				}
			}
		}

		out.finish();

		return out;
	}

	/**
	 * A new mesh keeping only the non-empty groups whose names {@code keep}
	 * accepts, with their faces and live transforms. Vertices are copied per
	 * face, not deduplicated.
	 */
	public RawMesh selectGroups(Predicate<String> keep) {
		RawMesh out = new RawMesh();

		for (Group group : this.groups) {
			if (group.isEmpty() || !keep.test(group.name)) {
				continue;
			}

			Group copy = out.beginGroup(group.name);
			copy.texture = group.texture;
			copy.renderType = group.renderType;
			copy.liveTransform = group.liveTransform;

			for (int f = group.firstFace; f < group.firstFace + group.faceCount; f++) {
				int a = this.faces.getInt(f * 4);
				int b = this.faces.getInt(f * 4 + 1);
				int c = this.faces.getInt(f * 4 + 2);
				int d = this.faces.getInt(f * 4 + 3);

				if (d < 0) {
					// Each corner is copied anew, so a vertex shared by two faces becomes two
					// vertices. Java evaluates the arguments left to right.
					out.addTriangle(out.copyVertex(this, a), out.copyVertex(this, b), out.copyVertex(this, c));
				} else {
					out.addQuad(out.copyVertex(this, a), out.copyVertex(this, b), out.copyVertex(this, c), out.copyVertex(this, d));
				}
			}
		}

		out.finish();

		return out;
	}

	/**
	 * Regroups the faces into connected pieces. Vertices are joined when they
	 * share a face or sit at the same quantized position. Each face is named
	 * after its source group, its piece, and a layer counting earlier faces
	 * with the same corner positions.
	 */
	public RawMesh splitConnectedPieces() {
		int[] parent = new int[this.vertexCount()];

		for (int v = 0; v < parent.length; v++) {
			parent[v] = v;
		}

		// Vertices at the same quantized position belong to the same piece.
		Long2IntOpenHashMap first = new Long2IntOpenHashMap();
		// Vertex indices are never negative, so -1 means the position is unseen.
		first.defaultReturnValue(-1);

		for (int v = 0; v < parent.length; v++) {
			long key = positionKey(this.px(v), this.py(v), this.pz(v));
			int seen = first.get(key);

			if (seen < 0) {
				first.put(key, v);
			} else {
				union(parent, v, seen);
			}
		}

		// Corner 0 is joined to every other corner; the negative fourth corner of a triangle is
		// skipped.
		for (int f = 0; f < this.faces.size() / 4; f++) {
			int a = this.faces.getInt(f * 4);

			for (int corner = 1; corner < 4; corner++) {
				int other = this.faces.getInt(f * 4 + corner);

				if (other >= 0) {
					union(parent, a, other);
				}
			}
		}

		int[] component = new int[parent.length];

		for (int v = 0; v < parent.length; v++) {
			component[v] = find(parent, v);
		}

		// Counts faces per summed corner key, so stacked faces at the same place get separate layers.
		HashMap<Long, Integer> layers = new HashMap<>();

		return this.regrouped((groupName, a, b, c, d) -> {
			long key = 0L;

			for (int vertex : new int[] {a, b, c, d}) {
				// A triangle's missing corner adds 0, so a triangle and a quad with the same first
				// three corners can share a key.
				key += vertex < 0 ? 0L : positionKey(this.px(vertex), this.py(vertex), this.pz(vertex));
			}

			// Layers are shared across all groups in this call. merge stores 0 for the first face
			// with a key and adds one for each later face, so the first face gets layer 0 and an
			// identical second face gets layer 1. The piece number is the root vertex index, not a
			// dense count.
			return groupName + "/piece" + component[a] + "layer" + layers.merge(key, 0, (had, ignored) -> had + 1);
		});
	}

	private static void union(int[] parent, int a, int b) {
		int ra = find(parent, a);
		int rb = find(parent, b);

		if (ra != rb) {
			// Union does no ranking; find halves the path instead, so chains stay short.
			parent[ra] = rb;
		}
	}

	private static int find(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}

		return i;
	}

	/** A spatial hash quantizing each axis to 1/8192 steps, 21 bits per axis. */
	private static long positionKey(float x, float y, float z) {
		// Masking to 21 bits keeps negative values in range by two's complement, so the key
		// repeats every 256 units: x = 0.5 gives 4096, and x = 256.5 gives the same key.
		long qx = Math.round(x * 8192.0F) & 0x1fffffL;
		long qy = Math.round(y * 8192.0F) & 0x1fffffL;
		long qz = Math.round(z * 8192.0F) & 0x1fffffL;

		// Z fills bits 42 to 62, so the sign bit stays clear and every key is non-negative.
		return qx | (qy << 21) | (qz << 42);
	}

	/**
	 * A new mesh whose faces are regrouped by the name {@code namer} gives
	 * them (null keeps the source group's name). The new groups keep their
	 * source group's texture, render type and live transform.
	 */
	public RawMesh regrouped(FaceNamer namer) {
		RawMesh out = new RawMesh();

		for (int g = 0; g < this.groups.size(); g++) {
			Group group = this.groups.get(g);
			// A LinkedHashMap keeps names in first-seen order, so the output group order follows
			// face order.
			LinkedHashMap<String, IntArrayList> buckets = new LinkedHashMap<>();

			for (int f = group.firstFace; f < group.firstFace + group.faceCount; f++) {
				int a = this.faces.getInt(f * 4);
				int b = this.faces.getInt(f * 4 + 1);
				int c = this.faces.getInt(f * 4 + 2);
				int d = this.faces.getInt(f * 4 + 3);
				String name = namer.nameOf(group.name, a, b, c, d);

				buckets.computeIfAbsent(name == null ? group.name : name, key -> new IntArrayList()).add(f);
			}

			for (Map.Entry<String, IntArrayList> bucket : buckets.entrySet()) {
				// Equal names coming from different source groups still produce separate groups.
				Group copy = out.beginGroup(bucket.getKey());
				copy.texture = group.texture;
				copy.renderType = group.renderType;
				copy.liveTransform = group.liveTransform;

				for (int i = 0; i < bucket.getValue().size(); i++) {
					int f = bucket.getValue().getInt(i);
					int a = this.faces.getInt(f * 4);
					int b = this.faces.getInt(f * 4 + 1);
					int c = this.faces.getInt(f * 4 + 2);
					int d = this.faces.getInt(f * 4 + 3);

					if (d < 0) {
						out.addTriangle(out.copyVertex(this, a), out.copyVertex(this, b), out.copyVertex(this, c));
					} else {
						out.addQuad(out.copyVertex(this, a), out.copyVertex(this, b), out.copyVertex(this, c), out.copyVertex(this, d));
					}
				}
			}
		}

		out.finish();

		return out;
	}

	/** Names a face's target group, or null for the source group. */
	public interface FaceNamer {
		@Nullable
		String nameOf(String groupName, int a, int b, int c, int d);
	}

	/** Supplies the fractions at which an edge must be cut. */
	public interface EdgeCutter {
		/** Adds the fractions along {@code va} to {@code vb} to cut at, to {@code out}. */
		void cut(RawMesh mesh, int group, int va, int vb, FloatCollection out);
	}

	/**
	 * Cuts every quad into a grid with even steps, carrying attributes
	 * bilinearly; triangles are copied unchanged.
	 *
	 * @param stepPerGroup the step for each group, by index; 0 or missing adds no cuts
	 */
	public RawMesh tessellate(float[] stepPerGroup, int maxSegments) {
		return this.tessellate(stepPerGroup, maxSegments, null);
	}

	/**
	 * With a {@code cutter}, an edge is cut at the cutter's fractions; the even
	 * step only fills edges the cutter left without any.
	 */
	public RawMesh tessellate(float[] stepPerGroup, int maxSegments, @Nullable EdgeCutter cutter) {
		RawMesh out = new RawMesh();

		for (int g = 0; g < this.groups.size(); g++) {
			Group group = this.groups.get(g);
			Group copy = out.beginGroup(group.name);
			copy.liveTransform = group.liveTransform;
			copy.texture = group.texture;
			copy.renderType = group.renderType;

			// g counts every source group, including empty ones that beginGroup later drops, so
			// steps line up with the source group order.
			float step = g < stepPerGroup.length ? stepPerGroup[g] : 0.0F;

			for (int f = group.firstFace; f < group.firstFace + group.faceCount; f++) {
				int a = this.faces.getInt(f * 4);
				int b = this.faces.getInt(f * 4 + 1);
				int c = this.faces.getInt(f * 4 + 2);
				int d = this.faces.getInt(f * 4 + 3);

				if (d < 0) {
					out.addTriangle(out.copyVertex(this, a), out.copyVertex(this, b), out.copyVertex(this, c));
				} else {
					// The U fractions come from edge a-b and the V fractions from edge a-d. The
					// opposite edges d-c and b-c reuse them through the bilinear grid.
					float[] cutsU = this.gridCrossings(a, b, step, maxSegments, cutter, g);
					float[] cutsV = this.gridCrossings(a, d, step, maxSegments, cutter, g);
					out.emitGrid(this, a, b, c, d, cutsU, cutsV);
				}
			}
		}

		out.finish();

		return out;
	}

	/**
	 * Sorted cut fractions along an edge, 0 and 1 included; a candidate closer
	 * than the minimum edge length to an accepted cut is skipped.
	 */
	private float[] gridCrossings(int first, int second, float step, int maxSegments, @Nullable EdgeCutter cutter, int groupIndex) {
		float length = this.distance(first, second);
		FloatArrayList candidates = new FloatArrayList();

		if (cutter != null) {
			cutter.cut(this, groupIndex, first, second, candidates);
		}

		if (step > 0.0F && candidates.isEmpty()) {
			// Segments are round(length / step), clamped to 1..maxSegments. For example, a length
			// of 0.5 with a step of 0.125 gives 4 segments and cuts at 0.25, 0.5 and 0.75.
			int segments = Math.max(1, Math.min(maxSegments, Math.round(length / step)));

			for (int i = 1; i < segments; i++) {
				candidates.add((float) i / segments);
			}
		}

		// This gap is a fraction of the edge: a length of 0.5 gives 0.0625. On a near-zero edge
		// the gap is 1, so no interior cut survives.
		float minimumGap = length > 1.0e-5F ? RebakeConfig.MIN_EDGE_LENGTH / length : 1.0F;
		FloatAVLTreeSet accepted = new FloatAVLTreeSet();
		accepted.add(0.0F);
		accepted.add(1.0F);

		for (float candidate : candidates) {
			// Cuts within 1e-4 of an end would duplicate 0 or 1, so they are dropped.
			if (candidate <= 1.0e-4F || candidate >= 0.9999F) {
				continue;
			}

			// Candidates are checked in the order given, so an earlier candidate wins over a later
			// one close to it.
			boolean crowded = false;

			var iterator = accepted.iterator();
			while (iterator.hasNext()) {
				float kept = iterator.nextFloat();

				if (Math.abs(kept - candidate) < minimumGap) {
					crowded = true;
					break;
				}
			}

			if (!crowded) {
				accepted.add(candidate);
			}
		}

		return accepted.toFloatArray();
	}

	/**
	 * One axis of {@link #px}/{@link #py}/{@link #pz}, by index.
	 */
	private float coordinate(int vertex, int axis) {
		return switch (axis) {
			case 0 -> this.px(vertex);
			case 1 -> this.py(vertex);
			default -> this.pz(vertex);
		};
	}

	/** Distance between two vertices. */
	public float distanceBetween(int i, int j) {
		return this.distance(i, j);
	}

	private float distance(int i, int j) {
		float dx = this.px(i) - this.px(j);
		float dy = this.py(i) - this.py(j);
		float dz = this.pz(i) - this.pz(j);

		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	int copyVertex(RawMesh source, int vertex) {
		return this.addVertex(source.px(vertex), source.py(vertex), source.pz(vertex),
				source.nx(vertex), source.ny(vertex), source.nz(vertex),
				source.u(vertex), source.v(vertex), source.red(vertex), source.green(vertex),
				source.blue(vertex), source.alpha(vertex), source.emissive(vertex));
	}

	private void emitGrid(RawMesh source, int a, int b, int c, int d, float[] cutsU, float[] cutsV) {
		int segmentsU = cutsU.length - 1;
		int segmentsV = cutsV.length - 1;
		int[] grid = new int[(segmentsU + 1) * (segmentsV + 1)];

		for (int j = 0; j <= segmentsV; j++) {
			float v = cutsV[j];

			for (int i = 0; i <= segmentsU; i++) {
				float u = cutsU[i];
				// The weights sum to 1. At u = v = 0, wa is 1 and corner a is reproduced exactly;
				// at u = v = 0.5, each weight is 0.25.
				float wa = (1.0F - u) * (1.0F - v);
				float wb = u * (1.0F - v);
				float wc = u * v;
				float wd = (1.0F - u) * v;

				grid[j * (segmentsU + 1) + i] = this.addVertex(
						source.px(a) * wa + source.px(b) * wb + source.px(c) * wc + source.px(d) * wd,
						source.py(a) * wa + source.py(b) * wb + source.py(c) * wc + source.py(d) * wd,
						source.pz(a) * wa + source.pz(b) * wb + source.pz(c) * wc + source.pz(d) * wd,
						source.nx(a) * wa + source.nx(b) * wb + source.nx(c) * wc + source.nx(d) * wd,
						source.ny(a) * wa + source.ny(b) * wb + source.ny(c) * wc + source.ny(d) * wd,
						source.nz(a) * wa + source.nz(b) * wb + source.nz(c) * wc + source.nz(d) * wd,
						source.u(a) * wa + source.u(b) * wb + source.u(c) * wc + source.u(d) * wd,
						source.v(a) * wa + source.v(b) * wb + source.v(c) * wc + source.v(d) * wd,
						source.red(a) * wa + source.red(b) * wb + source.red(c) * wc + source.red(d) * wd,
						source.green(a) * wa + source.green(b) * wb + source.green(c) * wc + source.green(d) * wd,
						source.blue(a) * wa + source.blue(b) * wb + source.blue(c) * wc + source.blue(d) * wd,
						source.alpha(a) * wa + source.alpha(b) * wb + source.alpha(c) * wc + source.alpha(d) * wd,
						source.emissive(a) * wa + source.emissive(b) * wb + source.emissive(c) * wc + source.emissive(d) * wd);
			}
		}

		for (int j = 0; j < segmentsV; j++) {
			for (int i = 0; i < segmentsU; i++) {
				int row = j * (segmentsU + 1);
				int next = (j + 1) * (segmentsU + 1);
				// The corners go in the same order as a, b, c, d, so every sub-quad keeps the
				// source winding.
				this.addQuad(grid[row + i], grid[row + i + 1], grid[next + i + 1], grid[next + i]);
			}
		}
	}

	/**
	 * Gives every vertex with a zero normal the normalised sum of the face
	 * normals of its triangles, or straight up when that sum is zero too.
	 */
	public void repairNormals() {
		int vertices = this.vertexCount();
		boolean[] broken = new boolean[vertices];
		boolean any = false;

		for (int i = 0; i < vertices; i++) {
			float x = this.normals.getFloat(i * 3);
			float y = this.normals.getFloat(i * 3 + 1);
			float z = this.normals.getFloat(i * 3 + 2);

			// A squared length below 1e-8, meaning a length below 1e-4, counts as a zero normal.
			if (x * x + y * y + z * z < 1.0e-8F) {
				broken[i] = true;
				any = true;
			}
		}

		if (!any) {
			return;
		}

		for (int t = 0; t < this.triangleCount(); t++) {
			int a = this.triangles.getInt(t * 3);
			int b = this.triangles.getInt(t * 3 + 1);
			int c = this.triangles.getInt(t * 3 + 2);

			float ux = this.px(b) - this.px(a); float uy = this.py(b) - this.py(a); float uz = this.pz(b) - this.pz(a);
			float vx = this.px(c) - this.px(a); float vy = this.py(c) - this.py(a); float vz = this.pz(c) - this.pz(a);
			// The cross product is left unnormalised, so larger triangles weigh more in the sum.
			// Both halves of a quad contribute.
			float fx = uy * vz - uz * vy;
			float fy = uz * vx - ux * vz;
			float fz = ux * vy - uy * vx;

			for (int corner : new int[] {a, b, c}) {
				if (broken[corner]) {
					// The sum starts from the near-zero normal already stored.
					this.normals.set(corner * 3, this.normals.getFloat(corner * 3) + fx);
					this.normals.set(corner * 3 + 1, this.normals.getFloat(corner * 3 + 1) + fy);
					this.normals.set(corner * 3 + 2, this.normals.getFloat(corner * 3 + 2) + fz);
				}
			}
		}

		for (int i = 0; i < vertices; i++) {
			if (broken[i]) {
				float x = this.normals.getFloat(i * 3);
				float y = this.normals.getFloat(i * 3 + 1);
				float z = this.normals.getFloat(i * 3 + 2);
				float length = (float) Math.sqrt(x * x + y * y + z * z);

				if (length > 1.0e-6F) {
					this.normals.set(i * 3, x / length);
					this.normals.set(i * 3 + 1, y / length);
					this.normals.set(i * 3 + 2, z / length);
				} else {
					// Only Y is set, so X and Z keep their summed values, whose combined length is
					// below 1e-6.
					this.normals.set(i * 3 + 1, 1.0F);
				}
			}
		}
	}

	/** Axis-aligned bounds as minX,minY,minZ,maxX,maxY,maxZ, or null when empty. */
	@Nullable
	public float[] bounds() {
		// A mesh with no vertices has no bounds.
		if (this.vertexCount() == 0) {
			return null;
		}

		float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

		for (int i = 0; i < this.vertexCount(); i++) {
			for (int axis = 0; axis < 3; axis++) {
				float value = this.positions.getFloat(i * 3 + axis);
				// Minimums go in slots 0-2 and maximums in slots 3-5.
				b[axis] = Math.min(b[axis], value);
				b[axis + 3] = Math.max(b[axis + 3], value);
			}
		}

		return b;
	}

	@Override
	public String toString() {
		return String.format("RawMesh[%d verts, %d tris, %d groups]", this.vertexCount(), this.triangleCount(), this.groups.size());
	}
}
