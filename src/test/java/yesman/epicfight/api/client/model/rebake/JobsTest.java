/*
 * Runs one test per rebake job against the shared scene from TestScene.get(). The jobs are: baking
 * and caching worn armor, exporting baked pieces to a resource-pack zip, baking a plain humanoid
 * model, drawing synced layers, attaching layers to joints, keeping captured tints and passes,
 * swapping the client's render buffers during capture, syncing a vanilla model to the armature,
 * and deforming the body with surface-bound armor. Most tests draw a baked or captured mesh
 * through TestScene.draw at scene.rest and at scene.bent, then compare vertex positions. The right
 * arm is what bends, so its vertices should move while the rest stay. Bakes are cached across
 * calls, and ArmorRebaker.clear resets that shared state.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yesman.epicfight.TestScene;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.SyncedModelLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.example.RebakeExample;
import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** One test a job, through the project's classes as the start joins them. */
class JobsTest {
	/**
	 * Builds the render type for the armor texture that WearableItemLayer resolves for the wide
	 * player's stack in this slot. The tests draw baked armor with it.
	 */
	private static RenderType armorType(RebakeExample.Scene scene, ItemStack stack, EquipmentSlot slot) {
		return RenderType.m_110431_(WearableItemLayer.getArmorResource(scene.wide, stack, slot, null));
	}

	/**
	 * Bakes whatever the wide player wears in the slot, pairing the setup's default armor model
	 * with the model Forge's hook returns for it, together with the setup's armor layer. A
	 * repeated call is expected to return the cached mesh.
	 */
	private static RebakedMesh bakeWorn(RebakeExample.Scene scene, EquipmentSlot slot) {
		ItemStack stack = scene.wide.m_6844_(slot);
		HumanoidModel<?> model = scene.wideSetup.defaultArmorModel(slot);
		return ArmorRebaker.bake(scene.wide, stack, slot, model, net.minecraftforge.client.ForgeHooksClient.getArmorModel(scene.wide, stack, slot, model), scene.wideSetup.armorLayer);
	}

	@Test
	void j1ArmorBakeFollowsTheBentArmAndIsCachedUntilCleared() {
		RebakeExample.Scene scene = TestScene.get();
		ItemStack chest = scene.wide.m_6844_(EquipmentSlot.CHEST);
		RebakedMesh mesh = bakeWorn(scene, EquipmentSlot.CHEST);

		assertNotNull(mesh);
		// Both a second bake and a cache lookup with the same stack, slot and layer must return
		// the identical object.
		assertSame(mesh, bakeWorn(scene, EquipmentSlot.CHEST));
		assertSame(mesh, ArmorRebaker.cached(scene.wide, chest, EquipmentSlot.CHEST, scene.wideSetup.armorLayer, scene.wideSetup.outerArmor));

		RawMesh atRest = TestScene.draw(mesh, armorType(scene, chest, EquipmentSlot.CHEST), scene.armature, scene.rest);
		RawMesh bent = TestScene.draw(mesh, armorType(scene, chest, EquipmentSlot.CHEST), scene.armature, scene.bent);
		int rightArm = 0;
		int rightArmMoved = 0;

		// The same mesh is drawn twice, so vertex indices line up between the two draws. The shift
		// adds only the y and z changes; x is not measured.
		for (int v = 0; v < atRest.vertexCount(); v++) {
			float shift = Math.abs(atRest.py(v) - bent.py(v)) + Math.abs(atRest.pz(v) - bent.pz(v));

			// x above 0.33 with y below 1.0 selects the lower right sleeve, and every such vertex
			// must move more than 0.1. Any vertex with x below 0 is on the left side and must stay
			// within 1e-5.
			if (atRest.px(v) > 0.33F && atRest.py(v) < 1.0F) {
				rightArm++;
				rightArmMoved += shift > 0.1F ? 1 : 0;
			} else if (atRest.px(v) < 0.0F) {
				assertEquals(0.0F, shift, 1.0e-5F, "the left side stays put");
			}
		}

		assertTrue(rightArm > 0);
		assertEquals(rightArm, rightArmMoved, "the lower right sleeve follows the bent arm");

		// After clear the cache is empty, so the same lookup misses.
		ArmorRebaker.clear();
		assertNull(ArmorRebaker.cached(scene.wide, chest, EquipmentSlot.CHEST, scene.wideSetup.armorLayer, scene.wideSetup.outerArmor));
	}

	@Test
	void j2ExportWritesOneModelPerBakedPieceAndThePackMeta(@TempDir Path folder) throws Exception {
		RebakeExample.Scene scene = TestScene.get();
		RebakedMesh legs = bakeWorn(scene, EquipmentSlot.LEGS);
		ItemStack worn = scene.wide.m_6844_(EquipmentSlot.LEGS);
		HumanoidModel<?> slimModel = scene.slimSetup.defaultArmorModel(EquipmentSlot.LEGS);
		// A second bake of the same leggings on the slim player must also succeed, so the export
		// holds two bakes of one piece.
		assertNotNull(ArmorRebaker.bake(scene.slim, worn, EquipmentSlot.LEGS, slimModel, net.minecraftforge.client.ForgeHooksClient.getArmorModel(scene.slim, worn, EquipmentSlot.LEGS, slimModel), scene.slimSetup.armorLayer));
		ArmorRebaker.exportModels(folder.toFile());

		try (ZipFile zip = new ZipFile(new File(folder.toFile(), "epicfight_custom_armors.zip"))) {
			// Three entries are expected: the wide leggings model, the slim bake under its _2
			// suffix, and pack.mcmeta.
			assertEquals(3, zip.size());
			assertNotNull(zip.getEntry("assets/minecraft/animmodels/armor/iron_leggings_legs_2.json"), "the slim bake of the same piece gets its own entry");
			JsonObject model = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry("assets/minecraft/animmodels/armor/iron_leggings_legs.json")), StandardCharsets.UTF_8)).getAsJsonObject();
			// positions is a flat x, y, z array, so its length divided by 3 is the vertex count
			// the exported JSON must report.
			assertEquals(legs.positions().length / 3, model.getAsJsonObject("vertices").getAsJsonObject("positions").get("count").getAsInt());
			JsonObject pack = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry("pack.mcmeta")), StandardCharsets.UTF_8)).getAsJsonObject();
			// The expected pack format comes from the running game's version for client resources,
			// not from a fixed number.
			assertEquals(SharedConstants.m_183709_().m_264084_(PackType.CLIENT_RESOURCES), pack.getAsJsonObject("pack").get("pack_format").getAsInt());
		}
	}

	@Test
	void j3HumanoidModelBakesByBodySubstitutionAndBends() {
		RebakeExample.Scene scene = TestScene.get();
		HumanoidModel<?> model = new HumanoidModel<>(HumanoidModel.createMesh(1.0F, false, 32));
		// The bake is expected to substitute body parts, reported by the provenance "body". It is
		// also expected to be cached per model, so the second call returns the same mesh.
		RebakedMesh mesh = ModelRebaker.bakeHumanoid("outer armor", model);

		assertNotNull(mesh);
		assertEquals("body", mesh.provenance());
		assertSame(mesh, ModelRebaker.bakeHumanoid("outer armor", model));
		RenderType type = RenderType.m_110458_(new ResourceLocation("test", "outer.png"));
		// At least one vertex must move more than 0.1 between rest and bent, showing that the
		// substituted geometry carries skin weights.
		assertTrue(TestScene.moved(TestScene.draw(mesh, type, scene.armature, scene.rest), TestScene.draw(mesh, type, scene.armature, scene.bent), 0.1F) > 0);
	}

	@Test
	void j4SyncedLayerDrawsTheBakedPadOnTheBentArmAndTheHaloByFallback() {
		RebakeExample.Scene scene = TestScene.get();
		SyncedModelLayer<net.minecraft.client.player.AbstractClientPlayer, LivingEntityPatch<net.minecraft.client.player.AbstractClientPlayer>, HumanoidModel<net.minecraft.client.player.AbstractClientPlayer>> synced = new SyncedModelLayer<>();
		RawMesh[] pad = new RawMesh[2];

		// Renders the pad layer twice into separate meshes, at rest when i is 0 and bent when i is
		// 1. Vertex k of one mesh therefore matches vertex k of the other.
		for (int i = 0; i < 2; i++) {
			pad[i] = new RawMesh();
			CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(pad[i]);
			synced.render(scene.widePatch, scene.wide, scene.wideSetup.pad, new PoseStack(), buffers, 0, i == 0 ? scene.rest : scene.bent, 0.0F, 0.0F, 0.0F, 0.0F);
			buffers.finish();
		}

		assertTrue(pad[0].vertexCount() > 0);
		// moved counts vertices that shift more than 0.1, so equality with the vertex count means
		// no pad vertex stays behind.
		assertEquals(pad[0].vertexCount(), TestScene.moved(pad[0], pad[1], 0.1F), "every pad vertex follows the forearm");

		RawMesh halo = new RawMesh();
		MultiBufferSource.BufferSource client = Minecraft.m_91087_().m_91269_().bufferSource();
		// Sums the vertices pending in the client's own buffer source, so the halo's draw can be
		// measured there and not in the capture.
		int before = client.buffers().values().stream().mapToInt(b -> b.vertices().size()).sum();
		synced.render(scene.widePatch, scene.wide, scene.wideSetup.halo, new PoseStack(), new CapturingVertexConsumer.Buffers(halo), 0, scene.rest, 0.0F, 0.0F, 0.0F, 0.0F);
		// The halo adds exactly 24 vertices to the client's buffers and none to the capture, which
		// shows the layer drew itself instead of being baked.
		assertEquals(before + 24, client.buffers().values().stream().mapToInt(b -> b.vertices().size()).sum(), "drawn by the layer itself");
		assertEquals(0, halo.vertexCount());
	}

	@Test
	void j5PadIsAttachedFromTheArmToTheHandAndApplyMovesTheStack() {
		RebakeExample.Scene scene = TestScene.get();
		// Probes the pad layer's drawing and expects the joint pair it attaches to: right arm,
		// then right hand, by joint id.
		int[] pad = LayerAttachment.of("pad", scene.wide, scene.armature, (poseStack, buffers) -> scene.wideSetup.pad.m_6494_(poseStack, buffers, 0, scene.wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		assertArrayEquals(new int[] { scene.armature.searchJointByName("Arm_R").getId(), scene.armature.searchJointByName("Hand_R").getId() }, pad);
		MultiBufferSource.BufferSource client = Minecraft.m_91087_().m_91269_().bufferSource();
		int before = client.buffers().values().stream().mapToInt(b -> b.vertices().size()).sum();
		// The halo gets NONE, and the client's buffer totals are unchanged afterwards, so deciding
		// the attachment draws nothing to the screen.
		assertArrayEquals(LayerAttachment.NONE, LayerAttachment.of("halo", scene.wide, scene.armature, (poseStack, buffers) -> scene.wideSetup.halo.m_6494_(poseStack, buffers, 0, scene.wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F)));
		assertEquals(before, client.buffers().values().stream().mapToInt(b -> b.vertices().size()).sum(), "deciding draws nothing on screen");

		PoseStack untouched = new PoseStack();
		// With NONE the pose stays exactly identity (tolerance 0). The pad pair at the bent pose
		// must change it.
		LayerAttachment.apply(untouched, LayerAttachment.NONE, scene.bent);
		assertTrue(untouched.m_85850_().m_252922_().equals(new org.joml.Matrix4f(), 0.0F));
		PoseStack attached = new PoseStack();
		LayerAttachment.apply(attached, pad, scene.bent);
		assertFalse(attached.m_85850_().m_252922_().equals(new org.joml.Matrix4f(), 1.0e-4F));
	}

	@Test
	void j6CapturedTintsPassesAndLivePartsAreDrawn() {
		RebakeExample.Scene scene = TestScene.get();
		// Bakes the slim chest with the dyed stack and the tabard's own armor model. This is
		// expected to go through vertex capture, keep per-vertex tints and record two passes.
		RebakedMesh mesh = ArmorRebaker.bake(scene.slim, scene.dyed, EquipmentSlot.CHEST, scene.slimSetup.outerArmor, scene.tabard.getArmorModel(), scene.slimSetup.armorLayer);

		assertNotNull(mesh);
		assertTrue(mesh.provenance().startsWith("vertex capture"), mesh.provenance());
		assertTrue(mesh.hasVertexTints());
		List<RenderType> passes = mesh.capturedPasses();
		assertEquals(2, passes.size(), "the dyed sheet and its overlay");

		RawMesh drawn = TestScene.draw(mesh, passes.get(0), scene.armature, scene.rest);
		assertTrue(drawn.vertexCount() > 0);
		boolean dyed = false;
		boolean plain = false;

		for (int v = 0; v < drawn.vertexCount(); v++) {
			// Red of 0x33/255 with blue of 0xCC/255 marks the dyed tint, and red and blue both
			// near 1 mark an untinted vertex. Both kinds must appear in the first pass's draw.
			dyed |= Math.abs(drawn.red(v) - 0x33 / 255.0F) < 0.01F && Math.abs(drawn.blue(v) - 0xCC / 255.0F) < 0.01F;
			plain |= drawn.red(v) > 0.99F && drawn.blue(v) > 0.99F;
		}

		assertTrue(dyed && plain, "both passes keep their captured colour");

		// restrictToPass narrows the visible part to the overlay pass and returns the earlier
		// visibility. Restoring it lets the last check confirm that the first pass draws in full
		// again.
		boolean[] saved = mesh.restrictToPass(passes.get(1));
		RawMesh overlay = TestScene.draw(mesh, passes.get(1), scene.armature, scene.rest);
		mesh.restoreVisibility(saved);
		assertTrue(overlay.vertexCount() > 0 && overlay.vertexCount() < drawn.vertexCount());
		assertEquals(drawn.vertexCount(), TestScene.draw(mesh, passes.get(0), scene.armature, scene.rest).vertexCount());

		RawMesh parts = new RawMesh();
		// Two triangles of three vertices each. Every vertex is weighted fully to joint 0, and
		// each group's live transform lifts it by its index, 0 and then 1.
		SkinWeights root = new SkinWeights(6);

		for (int part = 0; part < 2; part++) {
			float lift = part;
			parts.beginGroup("part" + part).liveTransform = () -> OpenMatrix4f.importFromMojangMatrix(new org.joml.Matrix4f().translation(0.0F, lift, 0.0F));

			for (int v = 0; v < 3; v++) {
				root.store(parts.addVertex(v, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.5F, 0.5F, 0.5F), new float[] { 1.0F });
			}

			parts.addTriangle(part * 3, part * 3 + 1, part * 3 + 2);
		}

		parts.finish();
		// Vertex 3 is the first vertex of part 1, placed at y = 0, so after its own transform it
		// must sit at y = 1.
		RawMesh lifted = TestScene.draw(MeshAssembler.assemble(parts, root, "test", null), passes.get(0), scene.armature, scene.rest);
		assertEquals(1.0F, lifted.py(3), 1.0e-5F, "a tinted part moves by its own transform");

		RebakedMesh crown = bakeWorn(scene, EquipmentSlot.HEAD);
		RenderType crownType = armorType(scene, scene.wide.m_6844_(EquipmentSlot.HEAD), EquipmentSlot.HEAD);
		// The crown model's call is made with a third float of 0 and then of 8. Binding the model
		// again after each call makes the next draw follow it. Fewer than half the vertices may
		// move, so only a small part of the crown animates.
		scene.crownModel.m_6973_(scene.wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		crown.bindAnimationSource(scene.crownModel);
		RawMesh still = TestScene.draw(crown, crownType, scene.armature, scene.rest);
		scene.crownModel.m_6973_(scene.wide, 0.0F, 0.0F, 8.0F, 0.0F, 0.0F);
		crown.bindAnimationSource(scene.crownModel);
		int moved = TestScene.moved(still, TestScene.draw(crown, crownType, scene.armature, scene.rest), 0.01F);
		assertTrue(moved > 0 && moved < still.vertexCount() / 2, "only the plume sways");
	}

	@Test
	void j7ScopeCapturesWhatALayerDrawsIntoTheClientsOwnBuffers() {
		RebakeExample.Scene scene = TestScene.get();
		Minecraft client = Minecraft.m_91087_();
		// Keeps the client's RenderBuffers from before any capture so the end of the test can
		// check they are restored.
		RenderBuffers live = ((AccessorRenderBuffersHolder.OfMinecraft) client).epicfight$getRenderBuffers();
		RawMesh captured = new RawMesh();
		RawMesh inner = new RawMesh();
		CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(captured);

		// begin swaps the client's buffers for the capture. Closing the Scope in
		// try-with-resources undoes the swap even on failure.
		try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
			assertTrue(OffscreenCapture.isActive());

			// A nested scope swaps the buffers again. Closing it must restore the outer capture,
			// not the live buffers: the halo drawn afterwards must reach captured and not inner.
			try (OffscreenCapture.Scope nested = OffscreenCapture.begin(new CapturingVertexConsumer.Buffers(inner))) {
				assertNotEquals(live, client.m_91269_());
			}

			// The halo draws through the client's own buffers, as shown in the synced-layer test,
			// so its 24 vertices reach captured only because the scope redirects them.
			scene.wideSetup.halo.m_6494_(new PoseStack(), buffers, 0, scene.wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		}

		buffers.finish();
		assertEquals(24, captured.vertexCount());
		assertEquals(0, inner.vertexCount());
		assertFalse(OffscreenCapture.isActive());
		// Both the Minecraft instance and its level renderer must hold the live buffers again once
		// every scope is closed.
		assertSame(live, client.m_91269_());
		assertSame(live, ((AccessorRenderBuffersHolder.OfLevelRenderer) client.f_91060_).epicfight$getRenderBuffers());
	}

	@Test
	void j8PoseSyncTurnsTheArmPartAndLeavesTheRestAtBind() {
		RebakeExample.Scene scene = TestScene.get();
		HumanoidModel<?> model = new HumanoidModel<>(HumanoidModel.createMesh(0.0F, false, 64));
		// At rest the arm part must get placement values -5 and 2 with a zero f_104203_. The bent
		// pose then turns that value by 60 degrees in either sign while the other arm's stays 0.
		VanillaPoseSync.apply(model, scene.armature, scene.rest);
		assertEquals(-5.0F, model.f_102811_.f_104200_, 1.0e-4F);
		assertEquals(2.0F, model.f_102811_.f_104201_, 1.0e-4F);
		assertEquals(0.0F, model.f_102811_.f_104203_, 1.0e-4F);

		VanillaPoseSync.apply(model, scene.armature, scene.bent);
		assertEquals(60.0, Math.abs(Math.toDegrees(model.f_102811_.f_104203_)), 0.01);
		assertEquals(0.0F, model.f_102812_.f_104203_, 1.0e-4F);
		assertEquals(model.f_102808_.f_104201_, model.f_102809_.f_104201_);

		PoseStack stack = new PoseStack();
		VanillaPoseSync.pushPartSpace(stack);
		// The pushed transform maps the origin to y = 1.5, so anything drawn after it is offset by
		// that height.
		assertEquals(1.5F, stack.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f()).y(), 1.0e-6F);
	}

	@Test
	void j9BodyDeformsWithThePoseAndBoundArmorFollowsIt() {
		RebakeExample.Scene scene = TestScene.get();
		// prepare takes the biped body mesh and beginFrame deforms it for the bent pose. The rest
		// and deformed corners are flat x, y, z arrays with matching indices, and they hold until
		// endFrame.
		BodyDeformation.prepare(Meshes.BIPED.get());
		BodyDeformation.beginFrame(scene.armature, scene.bent);
		float[] rest = BodyDeformation.restCorners();
		float[] deformed = BodyDeformation.deformedCorners();

		// Corners with x above 0.26 and y below 1.0 lie on the forearm and must shift more than
		// 0.1 in y and z. Corners above y = 1.55 must stay within 1e-5, and all others are not
		// checked.
		for (int c = 0; c < rest.length; c += 3) {
			boolean forearm = rest[c] > 0.26F && rest[c + 1] < 1.0F;
			boolean head = rest[c + 1] > 1.55F;
			float shift = Math.abs(rest[c + 1] - deformed[c + 1]) + Math.abs(rest[c + 2] - deformed[c + 2]);
			assertTrue(forearm ? shift > 0.1F : !head || shift < 1.0e-5F);
		}

		RawMesh cuff = new RawMesh();
		cuff.beginGroup("cuff");
		int a = cuff.addVertex(0.52F, 0.85F, 0.05F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		int b = cuff.addVertex(0.52F, 0.95F, 0.05F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		int c = cuff.addVertex(0.52F, 0.95F, -0.05F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		cuff.addTriangle(a, b, c);
		cuff.finish();
		SurfaceBinding binding = SurfaceBinding.bind(cuff, rest, BodyDeformation.triangleCount());
		// All three cuff vertices must find a body triangle to bind to.
		assertEquals(3, binding.boundCount());

		float[] point = new float[3];
		float[] normal = new float[3];
		assertTrue(binding.evaluate(a, deformed, point, normal));
		// The expected point applies joint 12's bent matrix, multiplied by its to-origin matrix,
		// to the cuff's rest position. The bound vertex must land within 0.02 of it.
		OpenMatrix4f hand = OpenMatrix4f.mul(scene.bent[12], scene.armature.searchJointById(12).getToOrigin(), null);
		org.joml.Vector3f expected = OpenMatrix4f.exportToMojangMatrix(hand).transformPosition(new org.joml.Vector3f(0.52F, 0.85F, 0.05F));
		assertEquals(expected.y(), point[1], 0.02F);
		assertEquals(expected.z(), point[2], 0.02F);

		// Three triangles as flat x, y, z corners: one near the cuff at z = -0.05, one with two
		// corners at the origin, and one far up at y = 3. The copy raises only the far triangle's
		// three y values by 1.
		float[] nearTwoCornersAtOnePointAndFar = { 0.4F, 0.8F, -0.05F, 0.7F, 0.8F, -0.05F, 0.5F, 1.0F, -0.05F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.5F, 3.0F, 0.0F, 0.6F, 3.0F, 0.0F, 0.5F, 3.0F, 0.1F };
		float[] farMoved = nearTwoCornersAtOnePointAndFar.clone();
		farMoved[19] += 1.0F;
		farMoved[22] += 1.0F;
		farMoved[25] += 1.0F;
		assertTrue(SurfaceBinding.bind(cuff, nearTwoCornersAtOnePointAndFar, 3).evaluate(a, farMoved, point, normal));
		// The vertex keeps its rest height of 0.85, so moving the far face has no effect on it.
		assertEquals(0.85F, point[1], 1.0e-4F, "a face beyond the radius does not pull the vertex");

		BodyDeformation.endFrame();
		// endFrame drops the deformed corners, so they read as null afterwards.
		assertNull(BodyDeformation.deformedCorners());
	}
}
