/*
 * Feeds LayerAttachment meshes of loose points at fixed body positions. It checks the sample
 * shares a limb and a worn limb need, and when attachmentOf returns NONE.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.TestScene;
import yesman.epicfight.example.RebakeExample;

/** The shares a capture must reach for a limb (0.8) or a worn limb (0.6), and the NONE cases. */
class LayerAttachmentRulesTest {
	/**
	 * Sample positions inside the head, the torso and the right forearm of the template rig.
	 */
	private static final float[] HEAD = { 0.0F, 1.75F, 0.25F };
	private static final float[] TORSO = { 0.0F, 1.1F, 0.125F };
	private static final float[] FOREARM = { 0.5F, 0.85F, 0.0F };

	/** Loose points, as a capture whose textures cannot be read is sampled by its vertices. */
	private static RawMesh points(float[] first, int firstCount, float[] second, int secondCount) {
		RawMesh mesh = new RawMesh();

		// The first firstCount vertices sit at first and the rest at second. No faces are added.
		for (int i = 0; i < firstCount + secondCount; i++) {
			float[] p = i < firstCount ? first : second;
			mesh.addVertex(p[0], p[1], p[2], 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
		}

		mesh.finish();
		return mesh;
	}

	@Test
	void aLimbNeedsFourFifthsOfTheSamples() {
		TemplateRig rig = TemplateRig.get(20);
		// 8 of 10 samples in the head is a share of 0.8, which is enough. 7 of 10 is not. An empty
		// mesh gives UNKNOWN.
		assertEquals(JointNames.Region.HEAD_REGION, LayerAttachment.limbOf(points(HEAD, 8, TORSO, 2), rig));
		assertEquals(JointNames.Region.UNKNOWN, LayerAttachment.limbOf(points(HEAD, 7, TORSO, 3), rig));
		assertEquals(JointNames.Region.UNKNOWN, LayerAttachment.limbOf(new RawMesh(), rig));
	}

	@Test
	void aWornLimbIsWhereTheCentreLiesWithThreeFifthsOfTheSamples() {
		TemplateRig rig = TemplateRig.get(20);
		// 6 of 10 samples in the torso reaches 0.6, but 5 of 10 does not.
		assertEquals(JointNames.Region.TORSO_REGION, LayerAttachment.wornLimbOf(points(TORSO, 6, HEAD, 4), rig));
		assertEquals(JointNames.Region.UNKNOWN, LayerAttachment.wornLimbOf(points(TORSO, 5, HEAD, 5), rig));
	}

	@Test
	void attachmentIsNoneWithoutSamplesOrWhenPlacingAndOwningJointsAgree() {
		RebakeExample.Scene scene = TestScene.get();
		TemplateRig rig = TemplateRig.get(20);
		// An empty mesh and all-head points give NONE. All-forearm points give the arm-to-hand
		// joint pair.
		assertArrayEquals(LayerAttachment.NONE, LayerAttachment.attachmentOf(new RawMesh(), rig, scene.armature));
		assertArrayEquals(LayerAttachment.NONE, LayerAttachment.attachmentOf(points(HEAD, 10, HEAD, 0), rig, scene.armature));
		assertArrayEquals(new int[] { JointNames.ARM_R, JointNames.HAND_R }, LayerAttachment.attachmentOf(points(FOREARM, 10, HEAD, 0), rig, scene.armature));

		PoseStack stack = new PoseStack();
		// The first id equals scene.bent.length, one past the last pose entry, so apply leaves the
		// stack at identity.
		LayerAttachment.apply(stack, new int[] { scene.bent.length, JointNames.HAND_R }, scene.bent);
		assertTrue(stack.m_85850_().m_252922_().equals(new Matrix4f(), 0.0F), "an out-of-range attachment is ignored");
	}
}
