package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Joint-local transforms by joint name, applied on top of each joint's bind transform. */
public class Pose {
	/** No joint moved: the armature at rest. */
	public static final Pose EMPTY_POSE = new Pose();

	private final Map<String, OpenMatrix4f> jointTransforms = new HashMap<>();

	public void putJointData(String jointName, OpenMatrix4f transform) {
		this.jointTransforms.put(jointName, transform);
	}

	/** The joint's local transform in this pose, or null when the pose leaves it at rest. */
	@Nullable
	public OpenMatrix4f getJointTransformData(String jointName) {
		return this.jointTransforms.get(jointName);
	}
}
