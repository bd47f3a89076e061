package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;

/**
 * A captured mesh that draws as a plain {@link SkinnedMesh}, or, when a
 * {@link SurfaceBinding} with deformed corners or captured per-vertex tints are
 * present, places and colours every vertex itself.
 */
public class RebakedMesh extends SkinnedMesh {
	/** The body region each part came from. */
	private final Map<String, JointNames.Region> regions = Maps.newHashMap();

	/** The texture each part was captured with, keyed by part. */
	private final Map<String, ResourceLocation> textures = Maps.newLinkedHashMap();

	/** The draw pass each part came from — its exact {@link RenderType} — keyed by part. */
	private final Map<String, RenderType> renderTypes = Maps.newLinkedHashMap();

	/** The body surface binding, or null if none was set. */
	@Nullable
	private SurfaceBinding binding;
	/** Captured arrays refreshed from the live player model. */
	private final List<LiveSource> liveSources = Lists.newArrayList();

	/** Short tag of how the capture resolved the parts. */
	private String provenance = "unknown";

	/** 5 floats per vertex (r,g,b,a, full-bright flag) captured from the vanilla draw. */
	@Nullable
	private float[] tints;
	/** Whether captured vertex colours were observed. */
	private boolean coloursObserved;

	/** Draw passes recorded as extras. */
	private List<RenderType> extraPasses = Lists.newArrayList();

	public RebakedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> partBuilders,
			@Nullable SkinnedMesh parent, Mesh.RenderProperties properties) {
		super(arrayMap, partBuilders, parent, properties);
	}

	/** 5 floats per vertex captured from the vanilla draw: r,g,b,a and full-bright flag. */
	void setVertexTints(float[] tints) { this.tints = tints; }
	public boolean hasVertexTints() { return this.tints != null; }
	public boolean coloursObserved() { return this.coloursObserved; }
	void setColoursObserved(boolean observed) { this.coloursObserved = observed; }

	void setBinding(@Nullable SurfaceBinding binding) { this.binding = binding; }
	/** The body surface binding, or null if none was set. */
	@Nullable
	public SurfaceBinding binding() { return this.binding; }

	@Override
	public void drawPosed(PoseStack poseStack, VertexConsumer vertexConsumer,
						  Mesh.DrawingFunction drawFunction, int packedLight, float r, float g, float b, float a, int overlayCoord,
						  @Nullable Armature armature, OpenMatrix4f[] poses) {
		// Corners are looked up only when a binding is set; a null result means there is no
		// deformation this frame.
		float[] corners = this.binding == null ? null : BodyDeformation.deformedCorners();
		// Keep this test in step with the one in draw, which picks the buffer this path writes to.
		if (corners == null && this.tints == null) {
			// Nothing to deform and no per-vertex colour: default skinning.
			super.drawPosed(poseStack, vertexConsumer, drawFunction, packedLight, r, g, b, a, overlayCoord, armature, poses);
			return;
		}

		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
		// Scratch objects reused for every vertex, so the loop allocates nothing per vertex.
		float[] point = new float[3];
		float[] normal = new float[3];
		Vector4f position = new Vector4f();
		Vector3f dir = new Vector3f();
		// Joint matrices are prepared lazily, only once a vertex is not placed by the binding.
		MeshPart posesReadyFor = null;

		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart modelPart = entry.getValue();
			if (modelPart.isHidden()) continue;

			for (VertexBuilder vb : modelPart.getVertices()) {
				// Vertices the binding does not place fall back to joint skinning, so one mesh can
				// mix both.
				if (corners != null && this.binding != null && this.binding.evaluate(vb.position, corners, point, normal)) {
					position.set(point[0], point[1], point[2], 1.0F);
					dir.set(normal[0], normal[1], normal[2]);
				} else {
					// Prepared at most once per part, with that part's transform, at its first
					// vertex the binding does not place.
					if (posesReadyFor != modelPart) {
						prepareJointMatrices(armature, poses, modelPart);
						posesReadyFor = modelPart;
					}
					// Reads the shared ComputeShaderSetup buffers that prepareJointMatrices
					// filled.
					this.getVertexPosition(vb.position, position, ComputeShaderSetup.TOTAL_POSES);
					this.getVertexNormal(vb.position, vb.normal, dir, ComputeShaderSetup.TOTAL_NORMALS);
				}

				// Bound and skinned vertices both pass through the stack matrices, so the
				// binding's output is in the same space as skinned output.
				position.mul(pose);
				dir.mul(normalMatrix);

				// Scale by the captured per-vertex tint; a flag above 0.5 draws full-bright.
				float vertexRed = r;
				float vertexGreen = g;
				float vertexBlue = b;
				float vertexAlpha = a;
				int vertexLight = packedLight;
				// A tint array shorter than the vertex data leaves the rest at the base colour and
				// light; vertex 3 reads indices 15 to 19, so it needs a length of at least 20.
				if (this.tints != null && vb.position * 5 + 4 < this.tints.length) {
					vertexRed *= this.tints[vb.position * 5];
					vertexGreen *= this.tints[vb.position * 5 + 1];
					vertexBlue *= this.tints[vb.position * 5 + 2];
					vertexAlpha *= this.tints[vb.position * 5 + 3];
					if (this.tints[vb.position * 5 + 4] > 0.5F) {
						// Packed light with block and sky light both at 15 (0xF0 = 15 * 16 in each
						// half).
						vertexLight = 0xF000F0;
					}
				}

				// Two floats per UV index: u at uv * 2 and v at uv * 2 + 1.
				drawFunction.draw(vertexConsumer, position.x(), position.y(), position.z(), dir.x(), dir.y(), dir.z(),
								  vertexLight, vertexRed, vertexGreen, vertexBlue, vertexAlpha, this.uvs[vb.uv * 2], this.uvs[vb.uv * 2 + 1], overlayCoord);
			}
		}
	}

	/** Loads one part's skinning matrices into the shared compute buffers. */
	private static void prepareJointMatrices(@Nullable Armature armature, OpenMatrix4f[] poses, MeshPart modelPart) {
		// Each pose is built as the joint pose, then the joint's to-origin matrix, then the part
		// transform; a null armature or transform skips its step.
		OpenMatrix4f partTransform = modelPart.getVanillaPartTransform();
		// poses.length must not exceed the shared buffers, and with an armature every index below
		// it needs a joint.
		for (int i = 0; i < poses.length; i++) {
			ComputeShaderSetup.TOTAL_POSES[i].load(poses[i]);
			if (armature != null) {
				ComputeShaderSetup.TOTAL_POSES[i].mulBack(armature.searchJointById(i).getToOrigin());
			}
			if (partTransform != null) {
				ComputeShaderSetup.TOTAL_POSES[i].mulBack(partTransform);
			}
			// The normal matrix is the pose without translation, so normals turn but do not move.
			ComputeShaderSetup.TOTAL_NORMALS[i] = ComputeShaderSetup.TOTAL_POSES[i].removeTranslation();
		}
	}

	/**
	 * Routes through {@link #drawPosed} with the triangulated render type when
	 * tints are captured or the surface is deformed; otherwise the default draw.
	 */
	@Override
	public void draw(PoseStack poseStack, MultiBufferSource bufferSources,
					 RenderType renderType, Mesh.DrawingFunction drawFunction, int packedLight,
					 float r, float g, float b, float a, int overlayCoord,
					 @Nullable Armature armature, OpenMatrix4f[] poses) {
		// Same condition as drawPosed, so the triangulated buffer is requested only when drawPosed
		// takes its own path.
		if (this.tints == null && (this.binding == null || BodyDeformation.deformedCorners() == null)) {
			super.draw(poseStack, bufferSources, renderType, drawFunction, packedLight, r, g, b, a, overlayCoord, armature, poses);
			return;
		}
		VertexConsumer vertexConsumer = bufferSources.m_6299_(EpicFightRenderTypes.getTriangulated(renderType));
		this.drawPosed(poseStack, vertexConsumer, drawFunction, packedLight, r, g, b, a, overlayCoord, armature, poses);
	}

	void addLiveSources(List<LiveSource> sources) {
		this.liveSources.addAll(sources);
	}

	/** Refreshes every captured array from this frame's player model. */
	public void bindAnimationSource(HumanoidModel<?> model) {
		for (LiveSource source : this.liveSources) {
			source.bindFrom(model);
		}
	}

	/** Records the texture a part was captured with. */
	void putTexture(String partName, ResourceLocation texture) {
		this.textures.put(partName, texture);
	}

	/** Records which draw pass a part came from, by its exact RenderType. */
	void putRenderType(String partName, RenderType renderType) {
		this.renderTypes.put(partName, renderType);
	}

	/** The distinct draw passes this mesh was captured from, first-seen order. */
	public List<RenderType> capturedPasses() {
		// Duplicates are dropped; the linked map keeps first-seen order.
		List<RenderType> passes = Lists.newArrayList();
		for (RenderType renderType : this.renderTypes.values()) {
			if (!passes.contains(renderType)) {
				passes.add(renderType);
			}
		}
		return passes;
	}

	/** True when the mesh carries draw-pass records. */
	public boolean hasCapturedPasses() {
		return !this.renderTypes.isEmpty();
	}

	/** The draw passes recorded as extras. */
	public List<RenderType> extraPasses() {
		// Returns the stored list itself, so the caller's changes show here.
		return this.extraPasses;
	}

	void setExtraPasses(List<RenderType> passes) {
		// Keeps the caller's list as given.
		this.extraPasses = passes;
	}

	/** Whether any part lacks a draw-pass record. */
	public boolean hasUnrecordedParts() {
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			if (this.renderTypes.get(entry.getKey()) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides every part that has a draw-pass record. Returns the previous flags for
	 * the caller to restore.
	 */
	public boolean[] restrictToUnrecorded() {
		// Flags are saved in getPartEntry order; restoreVisibility relies on the same order and
		// part set.
		List<Boolean> previous = Lists.newArrayList();
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			previous.add(part.isHidden());
			// Only hides: parts already hidden stay hidden and none are shown.
			if (this.renderTypes.get(entry.getKey()) != null) {
				part.setHidden(true);
			}
		}
		boolean[] prev = new boolean[previous.size()];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = previous.get(i);
		}
		return prev;
	}

	/**
	 * Hides every part not captured from {@code pass}. Returns the previous flags
	 * for the caller to restore.
	 */
	public boolean[] restrictToPass(RenderType pass) {
		List<Boolean> previous = Lists.newArrayList();
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			previous.add(part.isHidden());
			// A part with no record compares unequal, so it is hidden too.
			if (!pass.equals(this.renderTypes.get(entry.getKey()))) {
				part.setHidden(true);
			}
		}
		boolean[] prev = new boolean[previous.size()];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = previous.get(i);
		}
		return prev;
	}

	/** True when the capture recorded textures. */
	public boolean hasCapturedTextures() {
		return !this.textures.isEmpty();
	}

	/** The distinct textures this mesh was captured with, first-seen order. */
	public List<ResourceLocation> capturedTextures() {
		List<ResourceLocation> textures = Lists.newArrayList();
		for (ResourceLocation texture : this.textures.values()) {
			if (!textures.contains(texture)) {
				textures.add(texture);
			}
		}
		return textures;
	}

	/**
	 * Hides the parts captured with textures other than {@code texture}. Returns
	 * the previous flags for the caller to restore.
	 */
	public boolean[] restrictToTexture(ResourceLocation texture) {
		List<Boolean> previous = Lists.newArrayList();
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			previous.add(part.isHidden());
			// Parts with no recorded texture are hidden as well.
			if (!texture.equals(this.textures.get(entry.getKey()))) {
				part.setHidden(true);
			}
		}
		boolean[] prev = new boolean[previous.size()];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = previous.get(i);
		}
		return prev;
	}

	/** Restores hidden flags saved by a restrict call, in part order. */
	public void restoreVisibility(boolean[] saved) {
		int i = 0;
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			// A shorter array leaves the remaining parts as they are; extra entries are ignored.
			if (i >= saved.length) {
				return;
			}
			entry.getValue().setHidden(saved[i++]);
		}
	}

	void putRegion(String partName, JointNames.Region region) {
		this.regions.put(partName, region);
	}

	void setProvenance(String provenance) {
		this.provenance = provenance;
	}

	/** The provenance tag the capture resolved. */
	public String provenance() {
		return this.provenance;
	}

	/** The body region a part came from, or {@link JointNames.Region#UNKNOWN}. */
	public JointNames.Region regionOf(String partName) {
		return this.regions.getOrDefault(partName, JointNames.Region.UNKNOWN);
	}

	/** Hides every part outside the given regions and shows the rest. */
	public void showOnlyRegions(JointNames.Region... regions) {
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			boolean show = false;
			JointNames.Region part = this.regionOf(entry.getKey());
			for (JointNames.Region region : regions) {
				if (part == region) {
					show = true;
					break;
				}
			}
			// Unlike the restrict calls this also shows parts and saves nothing; with no regions
			// given every part is hidden.
			entry.getValue().setHidden(!show);
		}
	}
}
