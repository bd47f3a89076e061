/*
 * Checks ArmorRebaker's bake rules. A stray armor item is given up, and an empty draw of the plain
 * armor layer falls back to a part tree. An empty draw through another layer is not tried again,
 * and an empty draw of an own model is retried after waits until it settles. A CountingPlayer's
 * slot lookups show whether a bake really drew the layer. holdSmallPiecesRigid is tested on
 * hand-built quads whose vertex numbers follow the order they are added. Each test starts from
 * TestScene.get, which empties the bake caches so earlier tests cannot answer from cache.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import yesman.epicfight.TestScene;
import yesman.epicfight.example.RebakeExample;

/** ArmorRebaker's cache, retry and empty-capture rules, and how it cleans up solved weights. */
class ArmorRebakerRulesTest {
	/** A wearer that counts how often a layer looks at its slots, that is, how often it is drawn. */
	static final class CountingPlayer extends AbstractClientPlayer {
		/**
		 * Reset by bakeMisplaced before each bake; zero after a bake means the layer was not drawn
		 * for it.
		 */
		int looks;

		CountingPlayer() {
			super("default");
		}

		@Override
		public ItemStack m_6844_(EquipmentSlot slot) {
			this.looks++;
			return super.m_6844_(slot);
		}
	}

	/** The chestplate baked for the head slot: the armor layer draws nothing for it. */
	private static RebakedMesh bakeMisplaced(RebakeExample.Scene scene, CountingPlayer wearer, Model armorModel, HumanoidArmorLayer<AbstractClientPlayer, ?, ?> layer) {
		wearer.looks = 0;
		return ArmorRebaker.bake(wearer, new ItemStack(scene.chestplate), EquipmentSlot.HEAD, scene.wideSetup.outerArmor, armorModel, layer);
	}

	@Test
	void anUnregisteredItemIsGivenUp() {
		RebakeExample.Scene scene = TestScene.get();
		// The item is created inside the test, so hasGivenUp already reports true and bake returns
		// null.
		ItemStack stray = new ItemStack(new ArmorItem(() -> "iron", EquipmentSlot.CHEST));
		assertTrue(ArmorRebaker.hasGivenUp(scene.wide, stray, EquipmentSlot.CHEST, scene.wideSetup.armorLayer));
		assertNull(ArmorRebaker.bake(scene.wide, stray, EquipmentSlot.CHEST, scene.wideSetup.outerArmor, scene.wideSetup.outerArmor, scene.wideSetup.armorLayer));
	}

	@Test
	void anEmptyDrawOfThePlainLayerFallsBackToThePartTreeOfAPlainHumanoidModel() {
		RebakeExample.Scene scene = TestScene.get();
		RebakedMesh mesh = bakeMisplaced(scene, new CountingPlayer(), scene.wideSetup.outerArmor, scene.wideSetup.armorLayer);
		assertNotNull(mesh);
		assertTrue(mesh.provenance().startsWith("part tree"), mesh.provenance());
	}

	@Test
	void anEmptyDrawOfAnotherLayerIsNeverTriedAgain() throws InterruptedException {
		RebakeExample.Scene scene = TestScene.get();
		CountingPlayer wearer = new CountingPlayer();
		// The empty anonymous subclass makes a layer distinct from the scene's own armor layer,
		// built from the same renderer and models.
		HumanoidArmorLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>> other = new HumanoidArmorLayer<>(scene.wideSetup.renderer, scene.wideSetup.innerArmor, scene.wideSetup.outerArmor) {
		};

		assertNull(bakeMisplaced(scene, wearer, scene.wideSetup.outerArmor, other));
		assertTrue(wearer.looks > 0);
		// The wait covers the same 800 ms gap after which the own-model case below is retried, yet
		// this layer is still not drawn.
		Thread.sleep(800L);
		assertNull(bakeMisplaced(scene, wearer, scene.wideSetup.outerArmor, other));
		assertEquals(0, wearer.looks, "judged to draw nothing");
	}

	@Test
	void anEmptyDrawOfAnOwnModelIsRetriedOnScheduleAndSettlesAfterFourTries() throws InterruptedException {
		RebakeExample.Scene scene = TestScene.get();
		CountingPlayer wearer = new CountingPlayer();
		Model own = new RebakeExample.CrownModel();

		assertNull(bakeMisplaced(scene, wearer, own, scene.wideSetup.armorLayer));
		assertTrue(wearer.looks > 0);
		// Called again at once, the bake returns null without drawing, since the retry is not yet
		// due.
		assertNull(bakeMisplaced(scene, wearer, own, scene.wideSetup.armorLayer));
		assertEquals(0, wearer.looks, "the retry is not due yet");

		// With the first try, these three timed tries make four draws in all.
		for (int attempt = 2; attempt <= 4; attempt++) {
			Thread.sleep(800L);
			assertNull(bakeMisplaced(scene, wearer, own, scene.wideSetup.armorLayer));
			assertTrue(wearer.looks > 0, "retried once due");
		}

		Thread.sleep(800L);
		assertNull(bakeMisplaced(scene, wearer, own, scene.wideSetup.armorLayer));
		assertEquals(0, wearer.looks, "settled as drawing nothing");
	}

	/** A quad at x 0.5 from {@code low} to {@code high}, each corner weighted by the dense vector of its height. */
	private static void quad(RawMesh mesh, SkinWeights weights, String name, float low, float high, float[] bottom, float[] middle, float[] top) {
		// Six vertices are added, row by row and bottom to top, two per row at z 0 and 0.1. The
		// quad's vertex numbers therefore run on from the mesh's earlier vertices.
		mesh.beginGroup(name);
		float mid = (low + high) / 2.0F;
		float[][] rows = { { low }, { mid }, { high } };
		float[][] dense = { bottom, middle, top };
		int[][] corners = new int[3][2];

		for (int row = 0; row < 3; row++) {
			for (int side = 0; side < 2; side++) {
				corners[row][side] = mesh.addVertex(0.5F, rows[row][0], side * 0.1F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
				weights.store(corners[row][side], dense[row]);
			}
		}

		// Two quads share the middle row: bottom to middle, then middle to top.
		mesh.addQuad(corners[0][0], corners[0][1], corners[1][1], corners[1][0]);
		mesh.addQuad(corners[1][0], corners[1][1], corners[2][1], corners[2][0]);
	}

	private static float[] dense(int joint, float weight, int other, float otherWeight) {
		float[] dense = new float[20];
		dense[joint] = weight;
		// The += lets joint and other coincide: dense(LEG_R, 1.0, LEG_R, 0.0) leaves 1.0 on LEG_R.
		dense[other] += otherWeight;
		return dense;
	}

	private static float weightOf(SkinWeights weights, int vertex, int joint) {
		// The weights are laid out four slots per vertex; a joint not among the vertex's first
		// counts[vertex] slots gives 0.
		for (int i = 0; i < weights.counts[vertex]; i++) {
			if (weights.jointIds[vertex * 4 + i] == joint) {
				return weights.weights[vertex * 4 + i];
			}
		}

		return 0.0F;
	}

	@Test
	void solvedWeightsAreHeldRigidArticulatedOrKeptByGroupShape() {
		RawMesh mesh = new RawMesh();
		// Three quads of six vertices each: small is 0–5, tall is 6–11 and shin is 12–17.
		SkinWeights weights = new SkinWeights(18);
		// small and creaseless: rigid on the strongest joint at its top
		quad(mesh, weights, "/right_arm/small", 0.8F, 0.9F, dense(JointNames.ARM_R, 0.6F, JointNames.SHOULDER_R, 0.4F), dense(JointNames.ARM_R, 0.6F, JointNames.SHOULDER_R, 0.4F), dense(JointNames.ARM_R, 0.7F, JointNames.SHOULDER_R, 0.3F));
		// tall and creaseless: keeps its blend
		quad(mesh, weights, "/right_arm/tall", 0.8F, 1.2F, dense(JointNames.ARM_R, 0.6F, JointNames.SHOULDER_R, 0.4F), dense(JointNames.ARM_R, 0.6F, JointNames.SHOULDER_R, 0.4F), dense(JointNames.ARM_R, 0.7F, JointNames.SHOULDER_R, 0.3F));
		// long across the knee: bends through the knee joint at the boundary
		quad(mesh, weights, "/right_leg/shin", 0.1F, 0.6F, dense(JointNames.LEG_R, 1.0F, JointNames.LEG_R, 0.0F), dense(JointNames.THIGH_R, 1.0F, JointNames.THIGH_R, 0.0F), dense(JointNames.THIGH_R, 1.0F, JointNames.THIGH_R, 0.0F));
		mesh.finish();
		ArmorRebaker.holdSmallPiecesRigid(mesh, weights, 20);

		// Vertex 0, the small quad's bottom corner, had 0.6 on ARM_R and now has 1.0, taken from
		// its top row's strongest joint.
		assertEquals(1.0F, weightOf(weights, 0, JointNames.ARM_R), 1.0e-6F);
		// Vertex 6, the tall quad's bottom corner, keeps its blended 0.6.
		assertEquals(0.6F, weightOf(weights, 6, JointNames.ARM_R), 1.0e-6F);
		assertEquals(1.0F, weightOf(weights, 12, JointNames.LEG_R), 1.0e-6F);
		// Vertex 14 is the shin's middle row, where LEG_R below meets THIGH_R above.
		assertEquals(1.0F, weightOf(weights, 14, JointNames.KNEE_R), 1.0e-6F, "the boundary rides the knee");

		SkinWeights moving = new SkinWeights(6);
		RawMesh plume = new RawMesh();
		quad(plume, moving, "/right_leg/shin", 0.1F, 0.6F, dense(JointNames.LEG_R, 1.0F, JointNames.LEG_R, 0.0F), dense(JointNames.THIGH_R, 1.0F, JointNames.THIGH_R, 0.0F), dense(JointNames.THIGH_R, 1.0F, JointNames.THIGH_R, 0.0F));
		plume.finish();
		// Marking /right_leg as animating changes the rule: vertex 0, weighted on LEG_R, is moved
		// fully onto THIGH_R, the joint of its top row.
		ArmorRebaker.holdSmallPiecesRigid(plume, moving, 20, Set.of("/right_leg"));
		assertEquals(1.0F, weightOf(moving, 0, JointNames.THIGH_R), 1.0e-6F, "an animating part is held by its top");
	}
}
