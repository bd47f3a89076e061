/*
 * Each test fetches TemplateRig.get(20), which gives back the same instance when called again, and
 * passes one reusable Match object to its queries. A pure lookup names a joint only away from the
 * blend band between thigh and shin and gives -1 inside it, where the dominant lookup still picks
 * thigh or knee. A Region other than UNKNOWN limits answers to that limb's joints.
 * findBandInterval reports the band as two fractions along a segment.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Pure, dominant and band queries against the biped template. */
class TemplateRigTest {
	@Test
	void pureJointsHoldAwayFromTheBandsAndNotInside() {
		TemplateRig rig = TemplateRig.get(20);
		assertNotNull(rig);
		assertSame(rig, TemplateRig.get(20));
		TemplateRig.Match match = rig.newMatch();
		assertEquals(JointNames.HEAD, rig.pureJointAt(0.0F, 1.75F, 0.25F, JointNames.Region.UNKNOWN, match));
		assertEquals(JointNames.THIGH_R, rig.pureJointAt(0.2F, 0.6F, 0.125F, JointNames.Region.UNKNOWN, match));
		assertEquals(JointNames.LEG_R, rig.pureJointAt(0.2F, 0.1F, 0.125F, JointNames.Region.UNKNOWN, match));
		// One thirty-second above y 0.375 on the right leg the test expects no pure joint, only a
		// dominant one.
		assertEquals(-1, rig.pureJointAt(0.2F, 0.375F + 1.0F / 32.0F, 0.125F, JointNames.Region.UNKNOWN, match));
		int inBand = rig.dominantJointAt(0.2F, 0.375F + 1.0F / 32.0F, 0.125F, JointNames.Region.UNKNOWN, match);
		assertTrue(inBand == JointNames.THIGH_R || inBand == JointNames.KNEE_R);
		// The point sits at head height, yet the leg region still answers with a leg joint, so the
		// region filter comes before nearness.
		assertEquals(JointNames.THIGH_R, rig.pureJointAt(0.2F, 1.75F, 0.25F, JointNames.Region.LEG_RIGHT, match), "a region keeps to its own joints");
	}

	@Test
	void theKneeBandLiesBetweenThePureThighAndShin() {
		TemplateRig rig = TemplateRig.get(20);
		float[] interval = new float[2];
		assertTrue(rig.findBandInterval(0.2F, 0.1F, 0.125F, 0.2F, 0.7F, 0.125F, JointNames.Region.LEG_RIGHT, rig.newMatch(), interval));
		// The segment runs from y 0.1 to 0.7, so a fraction f maps to 0.1 + 0.6f; for example f =
		// 0.5 gives 0.4.
		float low = 0.1F + interval[0] * 0.6F;
		float high = 0.1F + interval[1] * 0.6F;
		assertTrue(low > 0.3F && low < 0.375F && high > 0.375F && high < 0.45F, low + ".." + high);
		assertEquals(JointNames.ELBOW_R, rig.foldJointBetween(JointNames.ARM_R, JointNames.HAND_R));
		assertEquals(-1, rig.foldJointBetween(JointNames.CHEST, JointNames.HEAD));
	}

	@Test
	void theSlimRigHasNarrowerArms() {
		TemplateRig slim = TemplateRig.get(20, true);
		TemplateRig.Match match = slim.newMatch();
		assertTrue(slim.closestPoint(0.5F, 1.3F, 0.0F, JointNames.Region.ARM_RIGHT, match));
		// The slim arm misses this point by 0.0625, one sixteenth of a block or one model pixel,
		// while the wide arm reaches it.
		assertEquals(0.0625F, match.distance, 1.0e-4F);
		assertTrue(TemplateRig.get(20).closestPoint(0.5F, 1.3F, 0.0F, JointNames.Region.ARM_RIGHT, match));
		assertEquals(0.0F, match.distance, 1.0e-4F);
	}
}
