/*
 * Holds a skinned mesh's flat vertex arrays and per-vertex joint influences, and builds them from
 * named number arrays, taking any missing array from a parent mesh. It skins and draws its visible
 * parts. A draw call goes through the triangle-list render type's buffer into drawPosed. For each
 * visible part, drawPosed fills the shared ComputeShaderSetup matrix arrays from the poses, then
 * skins each corner through getVertexPosition and getVertexNormal. Those shared arrays are
 * rewritten for every part, so they hold only the current part's matrices during its loop.
 * toJsonObject writes the same arrays back out, each as a stride, a count and a flat array.
 */
package yesman.epicfight.api.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;

/**
 * A mesh skinned to an armature. Positions, normals and uvs share one vertex number; each vertex takes its
 * joints and weights from {@code vcounts} and the (joint, weight index) pairs of {@code vindices}. Parts are
 * kept by name in the order they were given.
 */
public class SkinnedMesh implements Mesh {
	private final float[] positions;
	private final float[] normals;
	protected final float[] uvs;
	private final float[] weights;
	private final int[] affectingJointCounts;
	private final int[][] affectingJointIndices;
	private final int[][] affectingWeightIndices;
	private final Map<String, MeshPart> parts = new LinkedHashMap<>();

	/**
	 * @param parent a mesh whose arrays stand in for any array {@code arrayMap} lacks; may be null
	 * @param properties carried with the mesh; may be null
	 */
	public SkinnedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> partBuilders,
			@Nullable SkinnedMesh parent, @Nullable Mesh.RenderProperties properties) {
		// When a key is missing, floats hands back the parent's own array rather than a copy, so
		// child and parent share it. With no parent either, the array is empty.
		this.positions = floats(arrayMap.get("positions"), parent == null ? null : parent.positions);
		this.normals = floats(arrayMap.get("normals"), parent == null ? null : parent.normals);
		this.uvs = floats(arrayMap.get("uvs"), parent == null ? null : parent.uvs);
		this.weights = floats(arrayMap.get("weights"), parent == null ? null : parent.weights);

		Number[] vcounts = arrayMap.get("vcounts");
		Number[] vindices = arrayMap.get("vindices");

		// The joint data is inherited as a whole only when vcounts is absent, and a vindices array
		// given alone is then ignored. Once vcounts is present it is always read against this
		// mesh's vindices.
		if (vcounts == null && parent != null) {
			this.affectingJointCounts = parent.affectingJointCounts;
			this.affectingJointIndices = parent.affectingJointIndices;
			this.affectingWeightIndices = parent.affectingWeightIndices;
		} else {
			// With neither vcounts nor a parent, the influence arrays are empty and no vertex has
			// joints.
			int vertexCount = vcounts == null ? 0 : vcounts.length;
			this.affectingJointCounts = new int[vertexCount];
			this.affectingJointIndices = new int[vertexCount][];
			this.affectingWeightIndices = new int[vertexCount][];
			int at = 0;

			// Example: vcounts [2, 1] with vindices [3, 0, 4, 1, 3, 2] gives vertex 0 the joints 3
			// and 4 with weight indices 0 and 1, and vertex 1 the joint 3 with weight index 2.
			for (int v = 0; v < vertexCount; v++) {
				int count = vcounts[v].intValue();
				this.affectingJointCounts[v] = count;
				this.affectingJointIndices[v] = new int[count];
				this.affectingWeightIndices[v] = new int[count];

				// Pairs follow each other vertex after vertex: joint id, then weight index.
				for (int i = 0; i < count; i++) {
					// The cursor advances two entries per pair, so vindices must hold twice the
					// sum of vcounts.
					this.affectingJointIndices[v][i] = vindices[at++].intValue();
					this.affectingWeightIndices[v][i] = vindices[at++].intValue();
				}
			}
		}

		// A duplicate part name replaces the earlier part but keeps its first place, since
		// re-putting a key does not change a LinkedHashMap's order.
		partBuilders.forEach((definition, vertices) -> this.parts.put(definition.partName(), new MeshPart(definition, vertices)));
	}

	private static float[] floats(@Nullable Number[] values, @Nullable float[] inherited) {
		if (values == null) {
			return inherited == null ? new float[0] : inherited;
		}

		float[] result = new float[values.length];

		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].floatValue();
		}

		return result;
	}

	public float[] positions() {
		return this.positions;
	}

	public float[] normals() {
		return this.normals;
	}

	public float[] weights() {
		return this.weights;
	}

	public int[] affectingJointCounts() {
		return this.affectingJointCounts;
	}

	public int[][] affectingJointIndices() {
		return this.affectingJointIndices;
	}

	public int[][] affectingWeightIndices() {
		return this.affectingWeightIndices;
	}

	public Set<Map.Entry<String, MeshPart>> getPartEntry() {
		return this.parts.entrySet();
	}

	public Collection<MeshPart> getAllParts() {
		return this.parts.values();
	}

	public boolean hasPart(String name) {
		return this.parts.containsKey(name);
	}

	@Nullable
	public MeshPart getPart(String name) {
		return this.parts.get(name);
	}

	@Override
	public void initialize() {
		// Every part is made visible again; drawPosed skips hidden ones.
		for (MeshPart part : this.parts.values()) {
			part.setHidden(false);
		}
	}

	@Override
	public void destroy() {
		// Only the parts are dropped; the vertex arrays stay, so drawing afterwards emits nothing.
		this.parts.clear();
	}

	/** Draws with the entity vertex format. */
	public void draw(PoseStack poseStack, MultiBufferSource bufferSources, RenderType renderType, int packedLight,
			float r, float g, float b, float a, int overlayCoord, @Nullable Armature armature, OpenMatrix4f[] poses) {
		this.draw(poseStack, bufferSources, renderType, Mesh.DrawingFunction.NEW_ENTITY, packedLight, r, g, b, a, overlayCoord, armature, poses);
	}

	/** Draws the visible parts as triangles into the buffer of the triangle-list variant of {@code renderType}. */
	public void draw(PoseStack poseStack, MultiBufferSource bufferSources, RenderType renderType, Mesh.DrawingFunction drawFunction,
			int packedLight, float r, float g, float b, float a, int overlayCoord, @Nullable Armature armature, OpenMatrix4f[] poses) {
		// getTriangulated caches one triangle-list type per render type, and a type that already
		// draws triangles is used as is.
		VertexConsumer vertexConsumer = bufferSources.m_6299_(EpicFightRenderTypes.getTriangulated(renderType));
		this.drawPosed(poseStack, vertexConsumer, drawFunction, packedLight, r, g, b, a, overlayCoord, armature, poses);
	}

	/**
	 * Skins every visible part's vertices with, per joint, its pose, then its to-origin (when an armature is
	 * given), then the part's live transform, and emits them through the pose stack.
	 */
	public void drawPosed(PoseStack poseStack, VertexConsumer vertexConsumer, Mesh.DrawingFunction drawFunction, int packedLight,
			float r, float g, float b, float a, int overlayCoord, @Nullable Armature armature, OpenMatrix4f[] poses) {
		// The pose stack's matrices are applied after skinning, so skinning works in mesh space.
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
		Vector4f position = new Vector4f();
		Vector3f normal = new Vector3f();

		for (MeshPart part : this.parts.values()) {
			if (part.isHidden()) {
				continue;
			}

			OpenMatrix4f partTransform = part.getVanillaPartTransform();

			// Vertex joint ids index these shared arrays, so each id must be below poses.length
			// for a vertex to use this draw's matrices.
			for (int i = 0; i < poses.length; i++) {
				// load copies the values, so the caller's poses stay untouched.
				ComputeShaderSetup.TOTAL_POSES[i].load(poses[i]);

				if (armature != null) {
					// mulBack puts the new matrix on the right, so for a vertex the part transform
					// acts first, then the to-origin, then the pose.
					ComputeShaderSetup.TOTAL_POSES[i].mulBack(armature.searchJointById(i).getToOrigin());
				}

				if (partTransform != null) {
					ComputeShaderSetup.TOTAL_POSES[i].mulBack(partTransform);
				}

				// removeTranslation returns a fresh matrix, so each normal entry is replaced
				// rather than written in place.
				ComputeShaderSetup.TOTAL_NORMALS[i] = ComputeShaderSetup.TOTAL_POSES[i].removeTranslation();
			}

			for (VertexBuilder vb : part.getVertices()) {
				this.getVertexPosition(vb.position, position, ComputeShaderSetup.TOTAL_POSES);
				this.getVertexNormal(vb.position, vb.normal, normal, ComputeShaderSetup.TOTAL_NORMALS);
				position.mul(pose);
				normal.mul(normalMatrix);
				// The uvs are stored as u, v pairs, so corner uv index k reads entries 2k and 2k +
				// 1.
				drawFunction.draw(vertexConsumer, position.x(), position.y(), position.z(), normal.x(), normal.y(), normal.z(),
						packedLight, r, g, b, a, this.uvs[vb.uv * 2], this.uvs[vb.uv * 2 + 1], overlayCoord);
			}
		}
	}

	/** The position skinned by the weighted joint matrices. */
	public void getVertexPosition(int positionIndex, Vector4f dest, OpenMatrix4f[] matrices) {
		// The positions are stored as x, y, z triples indexed by vertex number.
		float x = this.positions[positionIndex * 3];
		float y = this.positions[positionIndex * 3 + 1];
		float z = this.positions[positionIndex * 3 + 2];
		float sx = 0.0F;
		float sy = 0.0F;
		float sz = 0.0F;

		// This is a weighted sum of each joint's transform of the point. Example: point (1, 0, 0)
		// with weight 0.5 on an identity joint and 0.5 on a joint translating by (0, 2, 0) gives
		// 0.5·(1, 0, 0) + 0.5·(1, 2, 0) = (1, 1, 0).
		for (int i = 0; i < this.affectingJointCounts[positionIndex]; i++) {
			OpenMatrix4f m = matrices[this.affectingJointIndices[positionIndex][i]];
			float w = this.weights[this.affectingWeightIndices[positionIndex][i]];
			sx += w * (m.m00 * x + m.m10 * y + m.m20 * z + m.m30);
			sy += w * (m.m01 * x + m.m11 * y + m.m21 * z + m.m31);
			sz += w * (m.m02 * x + m.m12 * y + m.m22 * z + m.m32);
		}

		// w is set to 1 so the pose-stack multiply in drawPosed applies translation. A vertex with
		// no joints ends up at the origin.
		dest.set(sx, sy, sz, 1.0F);
	}

	/** The normal turned by the weighted joint matrices of the position's joints, unit length. */
	public void getVertexNormal(int positionIndex, int normalIndex, Vector3f dest, OpenMatrix4f[] normalMatrices) {
		float x = this.normals[normalIndex * 3];
		float y = this.normals[normalIndex * 3 + 1];
		float z = this.normals[normalIndex * 3 + 2];
		float sx = 0.0F;
		float sy = 0.0F;
		float sz = 0.0F;

		// The weights come from the position's joints, not the normal's index, so a normal follows
		// the vertex it sits on.
		for (int i = 0; i < this.affectingJointCounts[positionIndex]; i++) {
			OpenMatrix4f m = normalMatrices[this.affectingJointIndices[positionIndex][i]];
			float w = this.weights[this.affectingWeightIndices[positionIndex][i]];
			sx += w * (m.m00 * x + m.m10 * y + m.m20 * z);
			sy += w * (m.m01 * x + m.m11 * y + m.m21 * z);
			sz += w * (m.m02 * x + m.m12 * y + m.m22 * z);
		}

		dest.set(sx, sy, sz);

		// Normalizing a zero vector would divide by zero, so a normal whose weighted sum is zero
		// is left at zero.
		if (dest.lengthSquared() > 0.0F) {
			dest.normalize();
		}
	}

	/** The arrays and the parts' corner indices, as the mesh file format stores them. */
	public JsonObject toJsonObject() {
		JsonObject vertices = new JsonObject();
		vertices.add("positions", array(this.positions, 3));
		vertices.add("normals", array(this.normals, 3));
		vertices.add("uvs", array(this.uvs, 2));
		vertices.add("weights", array(this.weights, 1));

		JsonArray vcounts = new JsonArray();
		JsonArray vindices = new JsonArray();

		// The flattening mirrors the constructor's read, joint id then weight index per pair, so
		// the output reads back into the same influences.
		for (int v = 0; v < this.affectingJointCounts.length; v++) {
			vcounts.add(this.affectingJointCounts[v]);

			for (int i = 0; i < this.affectingJointCounts[v]; i++) {
				vindices.add(this.affectingJointIndices[v][i]);
				vindices.add(this.affectingWeightIndices[v][i]);
			}
		}

		vertices.add("vcounts", counted(vcounts, 1));
		// A stride of 2 makes count the number of pairs rather than entries.
		vertices.add("vindices", counted(vindices, 2));

		JsonObject parts = new JsonObject();

		this.parts.forEach((name, part) -> {
			JsonArray corners = new JsonArray();

			for (VertexBuilder vb : part.getVertices()) {
				// Each corner is written as position, uv, normal, three entries, hence stride 3.
				corners.add(vb.position);
				corners.add(vb.uv);
				corners.add(vb.normal);
			}

			parts.add(name, counted(corners, 3));
		});

		vertices.add("parts", parts);

		JsonObject root = new JsonObject();
		root.add("vertices", vertices);
		return root;
	}

	private static JsonObject array(float[] values, int stride) {
		JsonArray array = new JsonArray();

		for (float value : values) {
			array.add(value);
		}

		return counted(array, stride);
	}

	private static JsonObject counted(JsonArray array, int stride) {
		JsonObject object = new JsonObject();
		object.addProperty("stride", stride);
		// Integer division: for example, 12 position floats at stride 3 give a count of 4.
		object.addProperty("count", array.size() / stride);
		object.add("array", array);
		return object;
	}
}
