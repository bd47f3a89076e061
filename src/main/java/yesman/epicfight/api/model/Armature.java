package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A tree of joints with dense ids 0..jointNumber-1, searched by id or by name. */
public class Armature {
	private final String name;
	private final Joint rootJoint;
	private final Joint[] jointById;
	private final Map<String, Joint> jointByName = new HashMap<>();

	public Armature(String name, int jointNumber, Joint rootJoint) {
		this.name = name;
		this.rootJoint = rootJoint;
		this.jointById = new Joint[jointNumber];
		this.index(rootJoint);
		rootJoint.initOriginTransform(new OpenMatrix4f());
	}

	private void index(Joint joint) {
		this.jointById[joint.getId()] = joint;
		this.jointByName.put(joint.getName(), joint);

		for (Joint child : joint.getSubJoints()) {
			this.index(child);
		}
	}

	public int getJointNumber() {
		return this.jointById.length;
	}

	@Nullable
	public Joint searchJointById(int id) {
		return id >= 0 && id < this.jointById.length ? this.jointById[id] : null;
	}

	@Nullable
	public Joint searchJointByName(String name) {
		return this.jointByName.get(name);
	}

	public boolean hasJoint(String name) {
		return this.jointByName.containsKey(name);
	}

	/**
	 * Every joint's model-space matrix, indexed by id: the parent's matrix, then the joint's bind transform,
	 * then the pose's local transform for it. With {@code applyOriginTransform} each is also followed by
	 * the joint's to-origin, giving the skinning matrix.
	 */
	public OpenMatrix4f[] getPoseAsTransformMatrix(Pose pose, boolean applyOriginTransform) {
		OpenMatrix4f[] matrices = new OpenMatrix4f[this.jointById.length];
		this.pose(this.rootJoint, new OpenMatrix4f(), pose, matrices);

		if (applyOriginTransform) {
			for (Joint joint : this.jointById) {
				matrices[joint.getId()].mulBack(joint.getToOrigin());
			}
		}

		return matrices;
	}

	private void pose(Joint joint, OpenMatrix4f parent, Pose pose, OpenMatrix4f[] matrices) {
		OpenMatrix4f matrix = OpenMatrix4f.mul(parent, joint.getLocalTransform(), null);
		OpenMatrix4f local = pose.getJointTransformData(joint.getName());

		if (local != null) {
			matrix.mulBack(local);
		}

		matrices[joint.getId()] = matrix;

		for (Joint child : joint.getSubJoints()) {
			this.pose(child, matrix, pose, matrices);
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
}
