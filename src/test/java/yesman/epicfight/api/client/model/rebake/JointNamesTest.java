/*
 * Checks JointNames' lookups by name and by position, its crease joint table, and how SkinWeights
 * packs a dense per-joint weight array into per-vertex slots.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Regions by name and by position, crease joints, and how skin weights are stored. */
class JointNamesTest {
	@Test
	void regionsAreReadFromTheFirstSegmentThatNamesOne() {
		// A name is read segment by segment, and the first segment that names a region wins. A
		// capture group name alone names none, so it stays UNKNOWN unless a region segment comes
		// before it.
		assertEquals(JointNames.Region.ARM_RIGHT, JointNames.regionOf("/right_arm/piece0layer0"));
		assertEquals(JointNames.Region.LEG_LEFT, JointNames.regionOf("armor/left_boot"));
		assertEquals(JointNames.Region.ARM_LEFT, JointNames.regionOf("l_glove"));
		assertEquals(JointNames.Region.TORSO_REGION, JointNames.regionOf("sleeve"));
		assertEquals(JointNames.Region.HEAD_REGION, JointNames.regionOf("helmet"));
		assertEquals(JointNames.Region.UNKNOWN, JointNames.regionOf("capture:minecraft:textures/models/armor/leather_layer_1.png#0"));
		assertEquals(JointNames.Region.LEG_LEFT, JointNames.regionOf("/left_leg/capture:minecraft:textures/models/armor/leather_layer_2.png#1"));
	}

	@Test
	void regionsByPositionFollowTheHeightAndSideBands() {
		// Positions are banded by height and side, with positive x as the right side. x = 0.27 at
		// chest height and y = 0.75 on the centre line both fall between bands and give UNKNOWN.
		assertEquals(JointNames.Region.HEAD_REGION, JointNames.regionByPosition(0.0F, 1.8F, 0.0F));
		assertEquals(JointNames.Region.LEG_RIGHT, JointNames.regionByPosition(0.1F, 0.5F, 0.0F));
		assertEquals(JointNames.Region.LEG_LEFT, JointNames.regionByPosition(-0.1F, 0.5F, 0.0F));
		assertEquals(JointNames.Region.ARM_RIGHT, JointNames.regionByPosition(0.4F, 1.2F, 0.0F));
		assertEquals(JointNames.Region.TORSO_REGION, JointNames.regionByPosition(0.1F, 1.2F, 0.0F));
		assertEquals(JointNames.Region.UNKNOWN, JointNames.regionByPosition(0.27F, 1.2F, 0.0F));
		assertEquals(JointNames.Region.UNKNOWN, JointNames.regionByPosition(0.0F, 0.75F, 0.0F));
	}

	@Test
	void creasesSitBetweenTheirTwoBonesInEitherOrder() {
		// The bones may come in either order, and two bones with no crease between them give -1.
		assertEquals(JointNames.KNEE_R, JointNames.creaseJoint(JointNames.LEG_R, JointNames.THIGH_R));
		assertEquals(JointNames.ELBOW_L, JointNames.creaseJoint(JointNames.ARM_L, JointNames.HAND_L));
		assertEquals(-1, JointNames.creaseJoint(JointNames.HEAD, JointNames.CHEST));
	}

	@Test
	void skinWeightsKeepTheFourStrongestNormalised() {
		SkinWeights weights = new SkinWeights(2);
		float[] dense = new float[20];
		dense[1] = 0.1F;
		dense[2] = 0.2F;
		dense[3] = 0.3F;
		dense[4] = 0.4F;
		dense[5] = 0.5F;
		dense[6] = 1.0e-5F;
		// Joint 6's 1e-5 and joint 1's 0.1 are dropped, which leaves 0.5, 0.4, 0.3 and 0.2,
		// summing to 1.4. Each is divided by 1.4, so the first slot holds 0.5 / 1.4, about 0.357.
		weights.store(0, dense);
		weights.store(1, new float[20]);

		assertEquals(4, weights.counts[0]);
		// The expected slot order is 5, 2, 3, 4: the strongest joint comes first, and the rest are
		// not sorted by weight.
		assertArrayEquals(new int[] { 5, 2, 3, 4 }, java.util.Arrays.copyOf(weights.jointIds, 4));
		assertEquals(1.0F, weights.weights[0] + weights.weights[1] + weights.weights[2] + weights.weights[3], 1.0e-6F);
		assertEquals(0.5F / 1.4F, weights.weights[0], 1.0e-6F);
		// An all-zero row still gets one slot, joint 0 at weight 1. Vertex 1's slots start at
		// index 4, so each vertex has four slots.
		assertEquals(1, weights.counts[1]);
		assertEquals(0, weights.jointIds[4]);
		assertEquals(1.0F, weights.weights[4]);
	}
}
