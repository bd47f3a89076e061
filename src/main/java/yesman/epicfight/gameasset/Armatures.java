package yesman.epicfight.gameasset;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The armatures the mod animates with. */
public final class Armatures {
	/** Joint names by id. */
	private static final String[] BIPED_JOINTS = { "Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L", "Torso", "Chest", "Head",
			"Shoulder_R", "Arm_R", "Hand_R", "Tool_R", "Elbow_R", "Shoulder_L", "Arm_L", "Hand_L", "Tool_L", "Elbow_L" };
	/** Parent id of each joint; the root has none. */
	private static final int[] BIPED_PARENTS = { -1, 0, 1, 1, 0, 4, 4, 0, 7, 8, 8, 10, 11, 12, 11, 8, 15, 16, 17, 16 };
	/** Bind position of each joint in part space (blocks, feet at y 0, the body's right side at +x). */
	private static final float[][] BIPED_BIND = {
		{ 0.0F, 0.75F, 0.0F }, { 0.11875F, 0.75F, 0.0F }, { 0.11875F, 0.375F, 0.0F }, { 0.11875F, 0.375F, 0.0F },
		{ -0.11875F, 0.75F, 0.0F }, { -0.11875F, 0.375F, 0.0F }, { -0.11875F, 0.375F, 0.0F },
		{ 0.0F, 0.75F, 0.0F }, { 0.0F, 1.125F, 0.0F }, { 0.0F, 1.5F, 0.0F },
		{ 0.25F, 1.375F, 0.0F }, { 0.3125F, 1.375F, 0.0F }, { 0.375F, 1.125F, 0.0F }, { 0.375F, 0.75F, 0.0F }, { 0.375F, 1.125F, 0.0F },
		{ -0.25F, 1.375F, 0.0F }, { -0.3125F, 1.375F, 0.0F }, { -0.375F, 1.125F, 0.0F }, { -0.375F, 0.75F, 0.0F }, { -0.375F, 1.125F, 0.0F } };

	/** The 20-joint biped every humanoid is animated with; its bind rotations are all identity. */
	public static final AssetAccessor<Armature> BIPED = memoize(Armatures::biped);

	private Armatures() {
	}

	private static <T> AssetAccessor<T> memoize(Supplier<T> loader) {
		Supplier<T> once = Suppliers.memoize(loader::get);
		return once::get;
	}

	private static Armature biped() {
		Joint[] joints = new Joint[BIPED_JOINTS.length];

		for (int id = 0; id < joints.length; id++) {
			float[] bind = BIPED_BIND[id];
			float[] parent = BIPED_PARENTS[id] < 0 ? new float[3] : BIPED_BIND[BIPED_PARENTS[id]];
			OpenMatrix4f local = new OpenMatrix4f();
			// Bind rotations are identity, so each local bind is the offset from the parent.
			local.m30 = bind[0] - parent[0];
			local.m31 = bind[1] - parent[1];
			local.m32 = bind[2] - parent[2];
			joints[id] = new Joint(BIPED_JOINTS[id], id, local);

			if (BIPED_PARENTS[id] >= 0) {
				joints[BIPED_PARENTS[id]].addSubJoint(joints[id]);
			}
		}

		return new Armature("biped", joints.length, joints[0]);
	}
}
