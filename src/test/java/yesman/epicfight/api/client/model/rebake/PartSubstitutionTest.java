/*
 * Captures single parts of a vanilla humanoid armor model with VanillaPartCapture. It then checks
 * which captured groups PartSubstitution treats as congruent with a body part, and what substitute
 * returns: template-skinned geometry fitted to the captured box, or null for a refused box.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.junit.jupiter.api.Test;

/** Boxes congruent with a body part are taken over by the template; other boxes are refused. */
class PartSubstitutionTest {
	/** A vanilla armor model's part, captured at rest in part space. */
	private static RawMesh captured(float inflation, String part) {
		// The part is looked up by name and captured under the group name "/" plus that name, the
		// form congruentGroups reports back.
		RawMesh mesh = new RawMesh();
		ModelPart root = HumanoidModel.createMesh(inflation, false, 32);
		VanillaPartCapture.capture(mesh, root.m_171324_(part), "/" + part, 0, null);
		return mesh;
	}

	@Test
	void inflatedArmorBoxesAreCongruentAndWrongOnesAreNot() {
		// Inflations of 1.0 and 0.5 pass. An inflation of -1.0 shrinks the box below the head, and
		// 5.0 grows it past the limit, so both give an empty set.
		assertEquals(Set.of("/head"), PartSubstitution.congruentGroups(captured(1.0F, "head")));
		assertEquals(Set.of("/right_leg"), PartSubstitution.congruentGroups(captured(0.5F, "right_leg")));
		assertTrue(PartSubstitution.congruentGroups(captured(-1.0F, "head")).isEmpty(), "falls short of the head");
		assertTrue(PartSubstitution.congruentGroups(captured(5.0F, "head")).isEmpty(), "inflated past the limit");
	}

	@Test
	void substitutionGivesTheTemplateSkinOrNothing() {
		TemplateRig rig = TemplateRig.get(20);
		PartSubstitution.Result leg = PartSubstitution.substitute(captured(0.5F, "right_leg"), rig, 20, null);
		assertNotNull(leg);
		boolean thigh = false;
		boolean knee = false;
		boolean shin = false;

		// Each vertex has four weight slots. The leg needs vertices fully on the thigh, some on
		// the knee joint, and some fully on the shin.
		for (int i = 0; i < leg.weights().vertexCount * 4; i++) {
			thigh |= leg.weights().jointIds[i] == JointNames.THIGH_R && leg.weights().weights[i] > 0.9F;
			knee |= leg.weights().jointIds[i] == JointNames.KNEE_R;
			shin |= leg.weights().jointIds[i] == JointNames.LEG_R && leg.weights().weights[i] > 0.9F;
		}

		assertTrue(thigh && knee && shin, "the leg bends at the knee");
		float[] bounds = leg.mesh().bounds();
		float[] box = captured(0.5F, "right_leg").bounds();

		for (int i = 0; i < 6; i++) {
			// Both boxes are compared by their six bounds values, each within 1/64.
			assertEquals(box[i], bounds[i], 1.0F / 64.0F, "fitted to the captured box");
		}

		// A box refused as congruent gives null, not a partial result.
		assertNull(PartSubstitution.substitute(captured(5.0F, "head"), rig, 20, null));

		// A bracer over the forearm ends just under a template row, which the clip must not push past.
		ModelPart bracer = new ModelPart(List.of(new ModelPart.Cube(40, 16, -3.0F, 4.0F, -2.0F, 4, 6, 4, 0.25F, false, 64.0F, 32.0F)), new HashMap<>());
		// The offset of -5, 2, 0 is the right arm part's rest placement checked in the pose sync
		// test.
		bracer.m_233560_(PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
		RawMesh forearm = new RawMesh();
		VanillaPartCapture.capture(forearm, bracer, "/right_arm", 0, null);
		float[] fitted = PartSubstitution.substitute(forearm, rig, 20, null).mesh().bounds();

		for (int i = 0; i < 6; i++) {
			// The tolerance adds a little float slack to the 1/64 used for whole parts.
			assertEquals(forearm.bounds()[i], fitted[i], 1.0F / 64.0F + 1.0e-6F, "no corner leaves the bracer");
		}
	}
}
