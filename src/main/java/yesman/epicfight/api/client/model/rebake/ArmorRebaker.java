package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.main.EpicFightMod;
import yesman.epicfight.mixin.client.MixinRenderLayer;

/**
 * Re-derives an Epic Fight {@link SkinnedMesh} for a vanilla armor layer by capturing the geometry
 * the layer draws, or the armor model's part tree when the draw is empty or goes through that tree.
 * Results are cached per item, slot, tint, body shape, layer type, model shape and armor sheet.
 */
public final class ArmorRebaker {
	private ArmorRebaker() {
	}

	/**
	 * Every field that changes what the bake produces is part of the key. Two pieces that agree on
	 * all seven fields share one bake, and a change in any one of them leads to a fresh bake.
	 */
	record CacheKey(ResourceLocation item, EquipmentSlot slot, int tint, boolean slim, String layer, int shape,
						   String sheet) {
	}

	/** The armor sheet this piece resolves to for the slot, as a plain cache-key field. */
	public static String sheetOf(LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
		try {
			return String.valueOf(net.minecraftforge.client.ForgeHooksClient
					.getArmorTexture(entity, stack, "minecraft:textures/models/armor/" + slot.m_20751_() + ".png",
							slot, null));
		} catch (Exception e) {
			// A lookup that throws still gives a usable key. Every such piece shares the sheet
			// value "-".
			return "-";
		}
	}

	/** Static geometry of a piece: a cheap, order-stable hash over the part tree plus every cube. */
	public static int shapeOf(@Nullable Model armorModel) {
		// Models that are not humanoid all hash to 0, so in the key they differ only by the other
		// fields.
		if (!(armorModel instanceof HumanoidModel<?> humanoid)) return 0;

		int hash = 1;

		for (ModelPart part : new ModelPart[] {humanoid.f_102808_, humanoid.f_102809_, humanoid.f_102810_,
				humanoid.f_102811_, humanoid.f_102812_, humanoid.f_102813_, humanoid.f_102814_}) {
			// The parts are always taken in this fixed order, and int overflow simply wraps. For
			// example, a first part hashing to 5 gives 1 * 31 + 5 = 36 before the next part is
			// folded in.
			hash = hash * 31 + shapeOfPart(part);
		}

		return hash;
	}

	private static int shapeOfPart(@Nullable ModelPart part) {
		if (part == null) return 0;

		int hash = 17;

		for (ModelPart.Cube cube : part.f_104212_) {
			for (ModelPart.Polygon polygon : cube.f_104341_) {
				// Null polygons add nothing to the hash.
				if (polygon == null) continue;

				for (ModelPart.Vertex vertex : polygon.f_104359_) {
					// Raw float bits are hashed, so any change in a vertex position, even a tiny
					// one, gives a different shape value and a new cache key.
					hash = hash * 31 + Float.floatToIntBits(vertex.f_104371_.x());
					hash = hash * 31 + Float.floatToIntBits(vertex.f_104371_.y());
					hash = hash * 31 + Float.floatToIntBits(vertex.f_104371_.z());
				}
			}
		}

		for (java.util.Map.Entry<String, ModelPart> child : part.f_104213_.entrySet()) {
			// Child names are hashed as well as their geometry, so renaming a child changes the
			// shape.
			hash = hash * 31 + child.getKey().hashCode();
			hash = hash * 31 + shapeOfPart(child.getValue());
		}

		return hash;
	}

	private static String layerNameOf(@Nullable RenderLayer<?, ?> layer) {
		return layer == null ? "-" : layer.getClass().getName();
	}

	/** Dyed leather colour of this piece; zero for items that are not dyeable leather. */
	public static int tintOf(ItemStack stack) {
		// Undyed pieces and pieces that cannot be dyed both use a tint of 0.
		return stack.m_41720_() instanceof DyeableLeatherItem dyeable ? dyeable.m_41121_(stack) : 0;
	}

	private static final Map<CacheKey, RebakedMesh> CACHE = Maps.newHashMap();
	/** Empty captures to see before a piece is taken to draw nothing. */
	private static final int SETTLED_EMPTY = 4;
	private static final Map<CacheKey, Integer> EMPTY_CAPTURES = Maps.newHashMap();

	/** A failed bake, so {@link #bake} retries on a schedule rather than every frame or never again. */
	private record Attempt(int count, long lastTried) {}

	private static final Map<CacheKey, Attempt> FAILURES = Maps.newHashMap();
	private static final Set<CacheKey> NOT_DRAWN = Sets.newHashSet();
	private static final int EAGER_ATTEMPTS = 6;
	private static final long RETRY_INTERVAL_MS = 750L;
	private static final long SLOW_RETRY_INTERVAL_MS = 4_000L;
	/**
	 * Set while a bake runs. Rendering a layer during capture may call bake again, and that nested
	 * call returns null instead of starting a second capture.
	 */
	private static boolean capturing;

	/**
	 * Failures 1 to 5 wait 750 ms before the next try. From the sixth failure on, the wait is 4000
	 * ms.
	 */
	private static long retryDelay(int attempts) {
		return attempts < EAGER_ATTEMPTS ? RETRY_INTERVAL_MS : SLOW_RETRY_INTERVAL_MS;
	}

	/**
	 * Export the baked custom armor models ({@code animmodels/armor}) as a resource pack zip in the
	 * given directory.
	 */
	public static void exportModels(java.io.File resourcePackDirectory) throws IOException {
		java.io.File zipFile = new java.io.File(resourcePackDirectory, "epicfight_custom_armors.zip");

		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile))) {
			com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

			Set<String> written = Sets.newHashSet();

			for (java.util.Map.Entry<CacheKey, RebakedMesh> entry : CACHE.entrySet()) {
				CacheKey baked = entry.getKey();
				// The entry name is built from the item path and the slot name. A further bake of the
				// same piece (another tint, body shape or sheet) gets a numbered suffix.
				String base = baked.item().m_135815_() + "_" + baked.slot().m_20751_();
				String name = base;
				for (int n = 2; !written.add(name); n++) name = base + "_" + n;

				out.putNextEntry(new java.util.zip.ZipEntry(String.format("assets/%s/animmodels/armor/%s.json", baked.item().m_135827_(), name)));
				out.write(gson.toJson(entry.getValue().toJsonObject()).getBytes());
				out.closeEntry();
			}

			com.google.gson.JsonObject pack = new com.google.gson.JsonObject();
			pack.addProperty("description", "epicfight_custom_armor_models");
			// The pack format is the running game's format for client resources.
			pack.addProperty("pack_format", net.minecraft.SharedConstants.m_183709_().m_264084_(net.minecraft.server.packs.PackType.CLIENT_RESOURCES));
			com.google.gson.JsonObject root = new com.google.gson.JsonObject();
			root.add("pack", pack);

			out.putNextEntry(new java.util.zip.ZipEntry("pack.mcmeta"));
			out.write(new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root).getBytes());
			out.closeEntry();
		}
	}

	/** Drop every baked mesh and all retry bookkeeping. */
	public static void clear() {
		EMPTY_CAPTURES.clear();
		// Meshes are destroyed before the map is emptied, so no baked mesh is left alive once the
		// map is cleared.
		CACHE.values().forEach(SkinnedMesh::destroy);
		CACHE.clear();
		NOT_DRAWN.clear();
		FAILURES.clear();
		TemplateRig.invalidate();
	}

	/** True when this piece cannot be baked at all because its item has no registry id. */
	public static boolean hasGivenUp(LivingEntity entity, ItemStack stack, EquipmentSlot slot, RenderLayer<?, ?> vanillaLayer) {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (id == null) return true;

		return false;
	}

	/** The cached bake without forcing a new one. */
	@Nullable
	public static RebakedMesh cached(LivingEntity entity, ItemStack stack, EquipmentSlot slot, RenderLayer<?, ?> vanillaLayer, @Nullable Model armorModel) {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		// This builds the same key as bake, so it finds exactly what bake stored.
		return id == null ? null : CACHE.get(new CacheKey(id, slot, tintOf(stack), TemplateRig.isSlim(entity), layerNameOf(vanillaLayer), shapeOf(armorModel), sheetOf(entity, stack, slot)));
	}

	/**
	 * The baked mesh for this piece on this wearer, rebaking on a cache miss.
	 *
	 * @return the bake, or {@code null} when the piece draws nothing, a retry is not yet due, or the
	 * bake failed.
	 * @see RebakedMesh
	 */
	@Nullable
	public static RebakedMesh bake(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel, Model armorModel, RenderLayer<?, ?> vanillaLayer) {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (id == null) return null;

		CacheKey key = new CacheKey(id, slot, tintOf(stack), TemplateRig.isSlim(entity),
				layerNameOf(vanillaLayer), shapeOf(armorModel), sheetOf(entity, stack, slot));
		// A piece judged to draw nothing is only tried again after clear().
		if (NOT_DRAWN.contains(key)) return null;

		RebakedMesh existing = CACHE.get(key);
		if (existing != null) return existing;

		Attempt attempt = FAILURES.get(key);

		// A retry that is not yet due returns null without counting as another failure.
		if (capturing || (attempt != null
				&& System.currentTimeMillis() - attempt.lastTried() < retryDelay(attempt.count()))) {
			return null;
		}

		try {
			capturing = true;

			RebakedMesh baked = bakeUncached(key, entity, stack, slot, defaultModel, armorModel, vanillaLayer);
			if (baked != null) {
				CACHE.put(key, baked);
				FAILURES.remove(key);
				EMPTY_CAPTURES.remove(key);
			} else {
				noteFailure(key, id, slot, "produced no geometry");
			}

			return baked;
		} catch (Throwable t) {
			noteFailure(key, id, slot, t.toString());
			return null;
		} finally {
			// Cleared on every path, so one failed bake cannot block all later bakes.
			capturing = false;
		}
	}

	private static void noteFailure(CacheKey key, ResourceLocation id, EquipmentSlot slot, String reason) {
		Attempt previous = FAILURES.get(key);
		// The first failure stores a count of 1.
		int count = (previous == null ? 0 : previous.count()) + 1;

		FAILURES.put(key, new Attempt(count, System.currentTimeMillis()));
	}

	@Nullable
	private static RebakedMesh bakeUncached(CacheKey key, LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel, Model armorModel, RenderLayer<?, ?> vanillaLayer) {
		int jointCount = Armatures.BIPED.get().getJointNumber();
		TemplateRig rig = TemplateRig.get(jointCount, key.slim());
		// With no template rig there is nothing to weight against. bake records this as a failure.
		if (rig == null) return null;

		HumanoidModel<?> parent = parentModelOf(vanillaLayer);
		RawMesh captured = captureLayer(vanillaLayer, entity, stack, slot, armorModel, parent, false);
		java.util.List<LiveSource> liveSources = com.google.common.collect.Lists.newArrayList();

		RawMesh partTree = null;
		if (armorModel instanceof HumanoidModel<?> humanoidModel) {
			partTree = MeshCapture.captureHumanoid(humanoidModel, liveSources, parent);
		}

		// Capture a second time to see whether the draw is steady between calls.
		RawMesh again = captureLayer(vanillaLayer, entity, stack, slot, armorModel, parent, false);
		boolean steady = sameGeometry(captured, again);
		java.util.Set<String> moving = partsThatMove(armorModel, entity);

		RawMesh drawn = captured.isEmpty() ? null : captured;
		RawMesh silenced = null;
		RawMesh mesh;
		String provenance;
		boolean coloursObserved;

		if (drawn == null) {
			// An empty draw falls back to the part tree only for the plain armor layer.
			if (vanillaLayer != null && vanillaLayer.getClass() != HumanoidArmorLayer.class) {
				NOT_DRAWN.add(key);
				return null;
			}

			// Only an armor model of exactly the HumanoidModel class may stand in for an empty
			// draw. Everything else counts toward the settled-empty limit.
			if (partTree == null || armorModel == null || armorModel.getClass() != HumanoidModel.class) {
				// Each empty capture adds 1, and the fourth one reaches SETTLED_EMPTY.
				int settled = EMPTY_CAPTURES.merge(key, 1, Integer::sum);
				// Seen empty often enough: stop trying to bake it.
				if (settled >= SETTLED_EMPTY) NOT_DRAWN.add(key);
				return null;
			}

			mesh = partTree;
			provenance = "part tree";
			coloursObserved = false;
		} else if (partTree == null) {
			mesh = drawn;
			provenance = "vertex capture";
			coloursObserved = true;
		} else {
			// Draw again with the part tree hidden to see whether the layer draws through the tree.
			silenced = captureLayer(vanillaLayer, entity, stack, slot, armorModel, parent, true);
			boolean treeDrawsIt = drawsTheTree(captured, silenced);

			if (treeDrawsIt) {
				mesh = partTree;
				provenance = "part tree";
				coloursObserved = false;
			} else {
				mesh = drawn;
				provenance = "vertex capture";
				coloursObserved = true;
				// The part tree is not used here, so its live sources must not be attached.
				liveSources.clear();
			}
		}

		// A steady vertex capture is regrouped by the body part each vertex follows.
		if (provenance.equals("vertex capture") && steady) {
			JointNames.Region[] regions = regionPerVertexByProbing(vanillaLayer, entity, stack, slot, armorModel, parent, mesh);
			if (regions != null) {
				mesh = regroupedByRegion(mesh, regions);
			}
		}

		// Normals are repaired before the mesh is split into pieces.
		mesh.repairNormals();

		// Every armor sheet the piece draws from, for the texture coverage.
		Set<ResourceLocation> sheets = new java.util.LinkedHashSet<>();
		sheets.add(WearableItemLayer.getArmorResource(entity, stack, slot, null));
		sheets.add(WearableItemLayer.getArmorResource(entity, stack, slot, "overlay"));
		for (RawMesh.Group group : captured.groups()) {
			if (group.texture != null) sheets.add(group.texture);
		}
		// A sheet lookup may add null, and that entry must not reach the coverage.
		sheets.remove(null);

		TextureCoverage coverage = TextureCoverage.of(sheets);

		try {
			// The split runs inside the try, so the coverage is closed on every path, including
			// when an exception is thrown.
			mesh = mesh.splitConnectedPieces();

			// Groups congruent with the body template are substituted; the remainder is solved for
			// weights and joined with them.
			java.util.Set<String> congruent = PartSubstitution.congruentGroups(mesh, rig);
			RawMesh bodyShaped = mesh.selectGroups(congruent::contains);
			RawMesh remainder = mesh.selectGroups(name -> !congruent.contains(name));

			if (!bodyShaped.isEmpty()) {
				PartSubstitution.Result substituted = PartSubstitution.substitute(bodyShaped, rig, jointCount, coverage);

				// Every group matched the body template, so the substitution alone is the whole
				// bake.
				if (substituted != null && remainder.isEmpty()) {
					RebakedMesh built = MeshAssembler.assemble(substituted.mesh(), substituted.weights(), provenance, null);
					built.setColoursObserved(coloursObserved);
					built.setExtraPasses(passesOf(drawn));
					built.addLiveSources(liveSources);
					bindToBody(built, substituted.mesh());
					return built;
				}

				if (substituted != null) {
					WeightSolver.Report rest = new WeightSolver.Report();
					WeightSolver.Refined solved = WeightSolver.solveRefined(remainder, rig, rest);
					// A remainder that cannot be solved falls through to solving the whole piece.
					if (solved != null) {
						holdSmallPiecesRigid(solved.mesh(), solved.weights(), jointCount, moving);
						RawMesh combined = RawMesh.concat(substituted.mesh(), solved.mesh());
						SkinWeights weights = concat(substituted.weights(), solved.weights(), jointCount);

						RebakedMesh built = MeshAssembler.assemble(combined, weights, provenance + " + body", null);
						built.setColoursObserved(coloursObserved);
						built.setExtraPasses(passesOf(drawn));
						built.addLiveSources(liveSources);
						bindToBody(built, combined);
						return built;
					}
				}
			}

			// No congruent group, or the split could not be completed: solve the whole piece.
		} finally {
			// The coverage is closed before the whole-piece solve, which does not use it.
			if (coverage != null) coverage.close();
		}

		WeightSolver.Report report = new WeightSolver.Report();
		// The whole-piece solve works on the mesh after it was split into connected pieces.
		WeightSolver.Refined refined = WeightSolver.solveRefined(mesh, rig, report);

		if (refined == null) {
			return null;
		}

		holdSmallPiecesRigid(refined.mesh(), refined.weights(), jointCount, moving);

		RebakedMesh result = MeshAssembler.assemble(refined.mesh(), refined.weights(), provenance, null);
		result.setColoursObserved(coloursObserved);
		result.setExtraPasses(passesOf(drawn));
		result.addLiveSources(liveSources);
		bindToBody(result, refined.mesh());
		return result;
	}

	/** The humanoid model the layer reads its pose from ({@link MixinRenderLayer}), or null. */
	@Nullable
	public static HumanoidModel<?> parentModelOf(RenderLayer<?, ?> vanillaLayer) {
		try {
			// The parent model is read through the mixin accessor. A failure is logged at debug
			// level and yields null.
			if (vanillaLayer instanceof MixinRenderLayer accessor
					&& accessor.epicfight$getParentModel() instanceof HumanoidModel<?> humanoid) {
				return humanoid;
			}
		} catch (Throwable t) {
			EpicFightMod.LOGGER.debug("Could not read the layer's parent model: {}", t.toString());
		}

		return null;
	}

	private static SkinWeights concat(SkinWeights first, SkinWeights second, int jointCount) {
		SkinWeights out = new SkinWeights(first.vertexCount + second.vertexCount);
		int at = 0;

		for (SkinWeights source : new SkinWeights[] { first, second }) {
			for (int v = 0; v < source.vertexCount; v++) {
				// Each vertex's up to four influences are spread into a dense vector. Joint ids
				// outside the dense range are dropped.
				float[] dense = new float[jointCount];

				for (int i = 0; i < source.counts[v]; i++) {
					// Each vertex has four influence slots, so vertex 2 uses slots 8 to 11.
					int slot = v * TemplateRig.MAX_INFLUENCES + i;
					if (source.jointIds[slot] < jointCount) dense[source.jointIds[slot]] += source.weights[slot];
				}

				// The second set's vertices are stored after the first set's, matching the vertex
				// order of RawMesh.concat.
				out.store(at++, dense);
			}
		}

		return out;
	}

	/** Root part paths of the humanoid model; these are never counted as animating parts. */
	private static final java.util.Set<String> ANCHORS = java.util.Set.of("/head", "/hat", "/body",
			"/right_arm", "/left_arm", "/right_leg", "/left_leg");

	/** Minimum height, and minimum share of each side, for a group to be split at a crease. */
	private static final float CROSSING_SHARE = 0.25F;

	/** How far a group must reach past a crease on both sides to count as crossing it. */
	private static final float CROSSING_MARGIN = 1.0F / 64.0F;

	/** Distance over which the two-joint ramp runs around a crease. */
	private static final float SEAM = 1.0F / 8.0F;

	/** Width of the three-joint ramp around a gusseted crease. */
	private static final float CREASE_BAND = 1.0F / 32.0F;

	/** How far each probe pushes one part. */
	private static final float PROBE_NUDGE = 8.0F;

	/** Smallest vertex shift counted as that part having moved. */
	private static final float PROBE_MOVED = 0.1F;

	/**
	 * Which named parts of the armor model animate with the wearer: run {@code setupAnim} at two
	 * very different times and compare the part transforms. Root parts are not counted.
	 */
	static java.util.Set<String> partsThatMove(Model armorModel, LivingEntity entity) {
		java.util.Set<String> moving = com.google.common.collect.Sets.newHashSet();

		if (!(armorModel instanceof HumanoidModel<?> humanoid)) return moving;

		// The pose is saved before setupAnim is run twice and is restored in the finally block, so
		// the caller sees the model unchanged.
		ModelSnapshot before = ModelSnapshot.of(humanoid);

		try {
			java.util.Map<String, float[]> first = com.google.common.collect.Maps.newHashMap();
			java.util.Map<String, float[]> second = com.google.common.collect.Maps.newHashMap();

			poseAt(humanoid, entity, 0.0F, 0.0F, 0.0F);
			recordPoses(humanoid, first);
			// The second pose uses a clearly different time and limb swing. A part counts as
			// moving when any of its nine recorded values differs by more than 1e-4.
			poseAt(humanoid, entity, 37.3F, 7.3F, 0.9F);
			recordPoses(humanoid, second);

			for (java.util.Map.Entry<String, float[]> entry : first.entrySet()) {
				float[] later = second.get(entry.getKey());
				// Root parts are posed by setupAnim on any humanoid model, so they would always
				// count as moving.
				if (later == null || ANCHORS.contains(entry.getKey())) continue;

				for (int i = 0; i < entry.getValue().length; i++) {
					if (Math.abs(entry.getValue()[i] - later[i]) > 1.0e-4F) {
						moving.add(entry.getKey());
						break;
					}
				}
			}
		} catch (Throwable t) {
			EpicFightMod.LOGGER.debug("Could not determine which parts animate: {}", t.toString());
		} finally {
			if (before != null) before.restore();
		}

		return moving;
	}

	private static void poseAt(HumanoidModel<?> model, LivingEntity entity, float ageInTicks, float limbSwing, float limbSwingAmount) {
		((HumanoidModel) model).m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, 0.0F, 0.0F);
	}

	private static void recordPoses(HumanoidModel<?> model, java.util.Map<String, float[]> into) {
		record Named(String name, net.minecraft.client.model.geom.ModelPart part) {}

		for (Named root : new Named[] {
				new Named("/head", model.f_102808_),
				new Named("/hat", model.f_102809_),
				new Named("/body", model.f_102810_),
				new Named("/right_arm", model.f_102811_),
				new Named("/left_arm", model.f_102812_),
				new Named("/right_leg", model.f_102813_),
				new Named("/left_leg", model.f_102814_)}) {
			if (root.part() != null) recordBranch(root.name(), root.part(), into);
		}
	}

	private static void recordBranch(String path, net.minecraft.client.model.geom.ModelPart part, java.util.Map<String, float[]> into) {
		// Nine transform fields per part, keyed by slash-separated path, for example
		// "/head/child".
		into.put(path, new float[] {part.f_104200_, part.f_104201_, part.f_104202_, part.f_104203_, part.f_104204_, part.f_104205_, part.f_233553_, part.f_233554_, part.f_233555_});

		for (java.util.Map.Entry<String, net.minecraft.client.model.geom.ModelPart> child : part.f_104213_.entrySet()) {
			recordBranch(path + "/" + child.getKey(), child.getValue(), into);
		}
	}

	/** A crease in a group: its extent below and above, the joints on either side and its height. */
	private record Fold(float below, float above, int jointBelow, int jointAbove, float boundary) {}

	/**
	 * The crease within this group, if its lowest and highest vertices are dominated by different
	 * joints: the boundary is the lowest vertex not dominated by the lower joint.
	 */
	@Nullable
	private static Fold foldWithin(RawMesh mesh, SkinWeights weights, RawMesh.Group group, int jointCount) {
		int lowest = -1;
		int highest = -1;

		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int corner = 0; corner < 3; corner++) {
				int vertex = mesh.triangleVertex(t, corner);
				if (lowest < 0 || mesh.py(vertex) < mesh.py(lowest)) lowest = vertex;
				if (highest < 0 || mesh.py(vertex) > mesh.py(highest)) highest = vertex;
			}
		}

		if (lowest < 0) return null;
		int below = dominantJoint(weights, lowest, jointCount);
		int above = dominantJoint(weights, highest, jointCount);
		// There is no crease when either end has no usable joint or both ends follow the same
		// joint.
		if (below < 0 || above < 0 || below == above) return null;

		float boundary = Float.NaN;

		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int corner = 0; corner < 3; corner++) {
				int vertex = mesh.triangleVertex(t, corner);
				// The boundary is the lowest vertex that the lower joint does not dominate.
				if (dominantJoint(weights, vertex, jointCount) != below
						&& (Float.isNaN(boundary) || mesh.py(vertex) < boundary)) {
					boundary = mesh.py(vertex);
				}
			}
		}

		if (Float.isNaN(boundary)) return null;
		// For example, lowest 0.2, highest 0.9 and boundary 0.5 give below 0.3 and above 0.4.
		return new Fold(boundary - mesh.py(lowest), mesh.py(highest) - boundary, below, above, boundary);
	}

	private static int dominantJoint(SkinWeights weights, int vertex, int jointCount) {
		int dominant = -1;
		// strongest starts at 0, so influences with zero weight never dominate. The result is -1
		// when no influence is usable.
		float strongest = 0.0F;

		int base = vertex * TemplateRig.MAX_INFLUENCES;

		for (int i = 0; i < weights.counts[vertex]; i++) {
			if (weights.jointIds[base + i] < jointCount && weights.weights[base + i] > strongest) {
				strongest = weights.weights[base + i];
				dominant = weights.jointIds[base + i];
			}
		}

		return dominant;
	}

	/**
	 * Reweight one group across its crease: through the crease joint when there is one, otherwise
	 * with a ramp between the joints below and above.
	 */
	private static void articulate(RawMesh mesh, SkinWeights weights, RawMesh.Group group, int jointCount, Fold fold) {
		int crease = JointNames.creaseJoint(fold.jointBelow(), fold.jointAbove());
		// The crease joint is used only when it fits in the dense vector.
		boolean gusseted = crease >= 0 && crease < jointCount;

		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int corner = 0; corner < 3; corner++) {
				int vertex = mesh.triangleVertex(t, corner);
				float fromCrease = (mesh.py(vertex) - fold.boundary()) / SEAM;
				float[] dense = new float[jointCount];

				if (gusseted) {
					// below the crease blends from the lower joint into the crease joint, above it from
					// the crease joint into the upper joint
					float across = Math.max(-1.0F, Math.min(1.0F, (mesh.py(vertex) - fold.boundary()) / CREASE_BAND));

					if (across <= 0.0F) {
						dense[fold.jointBelow()] += -across;
						dense[crease] += 1.0F + across;
					} else {
						dense[crease] += 1.0F - across;
						dense[fold.jointAbove()] += across;
					}
				} else {
					// even split at the crease, ramping to one joint a seam's width away on either side
					float toAbove = Math.max(0.0F, Math.min(1.0F, 0.5F + 0.5F * fromCrease));
					dense[fold.jointAbove()] += toAbove;
					dense[fold.jointBelow()] += 1.0F - toAbove;
				}

				weights.store(vertex, dense);
			}
		}
	}

	private static void bindTo(RawMesh mesh, SkinWeights weights, RawMesh.Group group, int jointCount, int joint) {
		float[] dense = new float[jointCount];
		dense[joint] = 1.0F;

		for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
			for (int corner = 0; corner < 3; corner++) weights.store(mesh.triangleVertex(t, corner), dense);
		}
	}

	/**
	 * Clean up the solved weights group by group. Groups that cross their region's agreed crease, or
	 * carry a crease of their own, are articulated across it when long enough or bound to one side
	 * otherwise; small groups are bound rigidly to the strongest joint at their top vertex. Groups
	 * under an animating part skip the crease handling.
	 *
	 * @param mesh       the piece at rest
	 * @param weights    its solved skin, rewritten in place
	 * @param jointCount size of the dense per-joint vector
	 */
	static void holdSmallPiecesRigid(RawMesh mesh, SkinWeights weights, int jointCount) {
		holdSmallPiecesRigid(mesh, weights, jointCount, java.util.Set.of());
	}

	static void holdSmallPiecesRigid(RawMesh mesh, SkinWeights weights, int jointCount, java.util.Set<String> moving) {
		java.util.Map<JointNames.Region, Fold> creases = new java.util.EnumMap<>(JointNames.Region.class);
		java.util.Map<JointNames.Region, java.util.List<Fold>> folds = new java.util.EnumMap<>(JointNames.Region.class);

		for (RawMesh.Group group : mesh.groups()) {
			// Groups under an animating part take no part in the crease vote.
			if (!group.isEmpty() && !animates(group.name, moving)) {
				Fold fold = foldWithin(mesh, weights, group, jointCount);
				if (fold != null) folds.computeIfAbsent(JointNames.regionOf(group.name), k -> com.google.common.collect.Lists.newArrayList()).add(fold);
			}
		}

		folds.forEach((region, found) -> {
			// the joint pair most folds in the region agree on sets the crease, at their median height
			java.util.Map<Long, Integer> votes = com.google.common.collect.Maps.newHashMap();
			// The joint pair is packed into one long, with the lower joint in the high 32 bits.
			// Ids here are never negative, since dominantJoint returned at least 0 for every fold.
			for (Fold fold : found) votes.merge(((long) fold.jointBelow() << 32) | fold.jointAbove(), 1, Integer::sum);

			// This get() cannot fail, because a region appears in the map only once a fold has
			// been added to it.
			long agreed = votes.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).get().getKey();
			java.util.List<Float> boundaries = com.google.common.collect.Lists.newArrayList();
			for (Fold fold : found) {
				if ((((long) fold.jointBelow() << 32) | fold.jointAbove()) == agreed) boundaries.add(fold.boundary());
			}

			Collections.sort(boundaries);
			// Median boundary height. Three boundaries take index 1, and four take index 2, the
			// upper middle.
			creases.put(region, new Fold(0.0F, 0.0F, (int) (agreed >> 32), (int) agreed, boundaries.get(boundaries.size() / 2)));
		});

		for (RawMesh.Group group : mesh.groups()) {
			if (group.isEmpty()) continue;

			float lowest = Float.MAX_VALUE;
			float highest = -Float.MAX_VALUE;

			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int corner = 0; corner < 3; corner++) {
					float y = mesh.py(mesh.triangleVertex(t, corner));
					lowest = Math.min(lowest, y);
					highest = Math.max(highest, y);
				}
			}

			if (!animates(group.name, moving)) {
				Fold limb = creases.get(JointNames.regionOf(group.name));

				// A group crosses the crease only when it reaches more than 1/64 past it on both
				// sides.
				if (limb != null && lowest < limb.boundary() - CROSSING_MARGIN && highest > limb.boundary() + CROSSING_MARGIN) {
					float below = limb.boundary() - lowest;
					float above = highest - limb.boundary();

					// long groups with enough on both sides bend at the crease; the rest go to the larger side
					if (highest - lowest > CROSSING_SHARE && Math.min(below, above) >= (below + above) * CROSSING_SHARE) {
						articulate(mesh, weights, group, jointCount, new Fold(below, above, limb.jointBelow(), limb.jointAbove(), limb.boundary()));
						continue;
					}

					// On a tie the group goes to the lower joint.
					bindTo(mesh, weights, group, jointCount, below >= above ? limb.jointBelow() : limb.jointAbove());
					continue;
				}

				Fold fold = foldWithin(mesh, weights, group, jointCount);

				if (fold != null) {
					if (highest - lowest > CROSSING_SHARE && Math.min(fold.below(), fold.above()) >= (fold.below() + fold.above()) * CROSSING_SHARE) {
						articulate(mesh, weights, group, jointCount, fold);
						continue;
					}

					bindTo(mesh, weights, group, jointCount, fold.below() >= fold.above() ? fold.jointBelow() : fold.jointAbove());
					continue;
				}

				// tall groups without a crease keep their solved weights
				if (highest - lowest > CROSSING_SHARE) continue;
			}

			// bind the whole group to the strongest joint at its topmost vertex
			int top = -1;
			float highestPoint = -Float.MAX_VALUE;

			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int corner = 0; corner < 3; corner++) {
					int vertex = mesh.triangleVertex(t, corner);
					if (mesh.py(vertex) > highestPoint) {
						highestPoint = mesh.py(vertex);
						top = vertex;
					}
				}
			}

			// An empty group is left as it is.
			if (top < 0) continue;

			int strongest = -1;
			float strongestWeight = 0.0F;
			int base = top * TemplateRig.MAX_INFLUENCES;

			for (int i = 0; i < weights.counts[top]; i++) {
				if (weights.jointIds[base + i] < jointCount && weights.weights[base + i] > strongestWeight) {
					strongestWeight = weights.weights[base + i];
					strongest = weights.jointIds[base + i];
				}
			}

			// A top vertex with no usable joint leaves the group's weights unchanged.
			if (strongest < 0) continue;

			float[] dense = new float[jointCount];
			dense[strongest] = 1.0F;

			for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
				for (int corner = 0; corner < 3; corner++) weights.store(mesh.triangleVertex(t, corner), dense);
			}
		}
	}

	/** True when the group's name lies on or under one of the animating part paths. See {@link #partsThatMove}. */
	private static boolean animates(String groupName, java.util.Set<String> moving) {
		for (String path : moving) {
			// A plain prefix test on the group name.
			if (groupName.startsWith(path)) return true;
		}

		return false;
	}

	/** The distinct render types the capture drew with, in order; empty when nothing was drawn. */
	private static java.util.List<RenderType> passesOf(@Nullable RawMesh captured) {
		java.util.List<RenderType> passes = com.google.common.collect.Lists.newArrayList();
		if (captured == null) return passes;

		for (RawMesh.Group group : captured.groups()) {
			// Render types are deduplicated in the order they were first seen.
			if (group.renderType != null && !passes.contains(group.renderType)) passes.add(group.renderType);
		}

		return passes;
	}

	/** See {@link SurfaceBinder}. */
	private static void bindToBody(RebakedMesh result, RawMesh source) {
		SurfaceBinder.bind(result, source);
	}

	private static RawMesh captureLayer(RenderLayer<?, ?> vanillaLayer, LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model armorModel, @Nullable HumanoidModel<?> parent, boolean muteTree) {
		return captureLayer(vanillaLayer, entity, stack, slot, armorModel, parent, muteTree, null);
	}

	private static RawMesh captureLayer(RenderLayer<?, ?> vanillaLayer, LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model armorModel, @Nullable HumanoidModel<?> parent, boolean muteTree, @Nullable java.util.function.Consumer<HumanoidModel<?>> displace) {
		RawMesh out = new RawMesh();
		CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(out);
		SlotIsolation isolation = SlotIsolation.begin(entity, stack, slot);
		ModelSnapshot armorBefore = ModelSnapshot.of(armorModel);
		// Both snapshots are taken before the rest pose and the muting change anything.
		ModelSnapshot parentBefore = parent == null ? null : ModelSnapshot.of(parent);

		if (parent != null) {
			// The parent is posed at its bind pose first, so a probe's displacement is the only
			// difference between captures.
			ModelSnapshot.restToBindPose(parent);
			if (displace != null) displace.accept(parent);
		}
		if (muteTree && armorModel instanceof HumanoidModel<?> humanoid) muteTree(humanoid);

		try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
			// render the layer in part space ({@link VanillaPoseSync})
			PoseStack poseStack = new PoseStack();
			VanillaPoseSync.pushPartSpace(poseStack);
			// Packed light and every animation argument are zero.
			((RenderLayer) vanillaLayer).m_6494_(poseStack, buffers, 0, entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		} catch (Throwable t) {
			// a failing layer yields whatever was captured before it failed
			EpicFightMod.LOGGER.warn("Failed to capture {} in {}: {}", ForgeRegistries.ITEMS.getKey(stack.m_41720_()), slot, t.toString());
			// The finally block still runs, so slots and poses are restored even after a failed
			// capture.
			return out;
		} finally {
			buffers.finish();
			isolation.end();
			if (parentBefore != null) parentBefore.restore();
			// The armor model is restored only when it was muted here.
			if (muteTree && armorBefore != null) armorBefore.restore();
		}

		return out;
	}

	/**
	 * Which region every captured vertex follows: push each parent part aside in turn, capture again,
	 * and assign each vertex to the first part whose push moved it. Null when the captures cannot be
	 * matched vertex for vertex or nothing moved.
	 */
	@Nullable
	private static JointNames.Region[] regionPerVertexByProbing(RenderLayer<?, ?> vanillaLayer, LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model armorModel, @Nullable HumanoidModel<?> parent, RawMesh atRest) {
		if (parent == null || atRest.vertexCount() == 0) return null;

		record Probe(JointNames.Region region, java.util.function.Consumer<HumanoidModel<?>> displace) {}

		Probe[] probes = {
				new Probe(JointNames.Region.HEAD_REGION, model -> model.f_102808_.f_104200_ += PROBE_NUDGE),
				new Probe(JointNames.Region.TORSO_REGION, model -> model.f_102810_.f_104200_ += PROBE_NUDGE),
				new Probe(JointNames.Region.ARM_RIGHT, model -> model.f_102811_.f_104200_ += PROBE_NUDGE),
				new Probe(JointNames.Region.ARM_LEFT, model -> model.f_102812_.f_104200_ += PROBE_NUDGE),
				new Probe(JointNames.Region.LEG_RIGHT, model -> model.f_102813_.f_104200_ += PROBE_NUDGE),
				new Probe(JointNames.Region.LEG_LEFT, model -> model.f_102814_.f_104200_ += PROBE_NUDGE) };

		JointNames.Region[] regions = new JointNames.Region[atRest.vertexCount()];
		boolean anyMoved = false;

		for (Probe probe : probes) {
			RawMesh moved = captureLayer(vanillaLayer, entity, stack, slot, armorModel, parent, false, probe.displace());
			// If any probe draws a different vertex count, probing is abandoned for the whole
			// piece.
			if (moved.vertexCount() != atRest.vertexCount()) return null; // vertices cannot be matched

			for (int v = 0; v < regions.length; v++) {
				// The first probe that moves a vertex claims it, so probe order decides the
				// region.
				if (regions[v] != null) continue;

				float dx = moved.px(v) - atRest.px(v);
				float dy = moved.py(v) - atRest.py(v);
				float dz = moved.pz(v) - atRest.pz(v);

				// The squared lengths are compared, so a vertex counts as moved when it shifts
				// more than 0.1.
				if (dx * dx + dy * dy + dz * dz > PROBE_MOVED * PROBE_MOVED) {
					regions[v] = probe.region();
					anyMoved = true;
				}
			}
		}

		return anyMoved ? regions : null;
	}

	/** A copy of the capture with each group name prefixed by the part path its vertices follow. */
	private static RawMesh regroupedByRegion(RawMesh captured, JointNames.Region[] regions) {
		return captured.regrouped((groupName, v0, v1, v2, v3) -> {
			// a face whose first three vertices disagree takes the majority of its corners
			JointNames.Region region = regions[v0];
			// The fourth corner only enters the majority vote. An out-of-range index, as on a
			// triangle, is skipped there.
			if (region == null || regions[v1] != region || regions[v2] != region) {
				region = majorityRegion(regions, v0, v1, v2, v3);
			}

			String segment = segmentFor(region);
			// A face whose region is unknown keeps its group name.
			return segment == null ? groupName : "/" + segment + "/" + groupName;
		});
	}

	/** A one-line tally of where the probes sent the vertices. */
	private static String describe(JointNames.Region[] regions) {
		java.util.Map<String, Integer> tally = com.google.common.collect.Maps.newLinkedHashMap();

		for (JointNames.Region region : regions) {
			String segment = segmentFor(region);
			tally.merge(segment == null ? "nothing" : segment, 1, Integer::sum);
		}

		return "follows the body as " + tally;
	}

	/** The region most of the given vertices follow, ignoring out-of-range and unassigned ones. */
	@Nullable
	private static JointNames.Region majorityRegion(JointNames.Region[] regions, int v0, int v1, int v2, int v3) {
		java.util.Map<JointNames.Region, Integer> tally = com.google.common.collect.Maps.newLinkedHashMap();

		for (int vertex : new int[] { v0, v1, v2, v3 }) {
			if (vertex < 0 || vertex >= regions.length || regions[vertex] == null) continue;
			tally.merge(regions[vertex], 1, Integer::sum);
		}

		JointNames.Region best = null;
		int bestCount = 0;

		for (java.util.Map.Entry<JointNames.Region, Integer> entry : tally.entrySet()) {
			if (entry.getValue() > bestCount) {
				best = entry.getKey();
				bestCount = entry.getValue();
			}
		}

		return best;
	}

	@Nullable
	private static String segmentFor(@Nullable JointNames.Region region) {
		if (region == null) return null;

		return switch (region) {
			case HEAD_REGION -> "head";
			case TORSO_REGION -> "body";
			case ARM_RIGHT -> "right_arm";
			case ARM_LEFT -> "left_arm";
			case LEG_RIGHT -> "right_leg";
			case LEG_LEFT -> "left_leg";
			default -> null;
		};
	}

	/** Hide every part of the model's tree, so a capture shows only what the layer draws besides it. */
	static void muteTree(HumanoidModel<?> model) {
		for (ModelPart root : new ModelPart[] {model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_,
				model.f_102812_, model.f_102813_, model.f_102814_}) {
			muteBranch(root);
		}
	}

	private static void muteBranch(@Nullable ModelPart part) {
		if (part == null) return;

		// The flag is set on every part down the tree. The caller's snapshot puts it back.
		part.f_233556_ = true;

		for (ModelPart child : part.f_104213_.values()) {
			muteBranch(child);
		}
	}

	/** True when both captures have the same vertices at the same positions, in the same order. */
	static boolean sameGeometry(RawMesh first, RawMesh second) {
		if (first.vertexCount() != second.vertexCount()) return false;

		for (int v = 0; v < first.vertexCount(); v++) {
			if (Math.abs(first.px(v) - second.px(v)) > 1.0e-4F
					|| Math.abs(first.py(v) - second.py(v)) > 1.0e-4F
					|| Math.abs(first.pz(v) - second.pz(v)) > 1.0e-4F) return false;
		}

		return true;
	}

	/**
	 * True when the layer draws through the model's part tree: hiding the tree leaves less than a
	 * tenth of the draw, or nothing was drawn at all.
	 */
	static boolean drawsTheTree(RawMesh captured, RawMesh withoutTree) {
		if (captured.vertexCount() == 0) return true;

		// For example, with 1000 vertices captured, 99 without the tree gives true, and 100 gives
		// false.
		return withoutTree.vertexCount() * 10 < captured.vertexCount();
	}

	/**
	 * Empties the wearer's four armor slots while a layer is captured, keeping only the piece being
	 * baked in its own slot, and puts the original stacks back afterwards.
	 */
	private static final class SlotIsolation {
		@Nullable
		private final java.util.List<ItemStack> slots;
		private final ItemStack[] saved = new ItemStack[4];

		private SlotIsolation(@Nullable java.util.List<ItemStack> slots) {
			this.slots = slots;
		}

		static SlotIsolation begin(LivingEntity entity, ItemStack keep, EquipmentSlot slot) {
			Iterable<ItemStack> armor = entity.m_6168_();
			// An armor list that is not a List, or has fewer than four entries, is left untouched,
			// and end() then does nothing.
			if (!(armor instanceof java.util.List<ItemStack> list)) return new SlotIsolation(null);
			if (list.size() < 4) return new SlotIsolation(null);

			SlotIsolation isolation = new SlotIsolation(list);
			for (int i = 0; i < 4; i++) {
				isolation.saved[i] = list.get(i);
				// All four slots are emptied first. Then only the armor-type slot being baked gets
				// its piece back.
				list.set(i, ItemStack.f_41583_);
			}
			if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) list.set(slot.m_20749_(), keep);
			return isolation;
		}

		void end() {
			if (slots == null) return;
			// The saved stacks go back to the same indices.
			for (int i = 0; i < 4; i++) slots.set(i, saved[i]);
		}
	}
}
