package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * One bone of an armature: its id, name, direct children, its bind transform relative to its parent, and
 * the to-origin matrix, the inverse of its bind transform in model space.
 */
public class Joint {
	private final int id;
	private final String name;
	private final OpenMatrix4f localTransform;
	private final List<Joint> subJoints = new ArrayList<>();
	private final OpenMatrix4f toOrigin = new OpenMatrix4f();

	public Joint(String name, int id, OpenMatrix4f localTransform) {
		this.name = name;
		this.id = id;
		this.localTransform = localTransform;
	}

	public void addSubJoint(Joint joint) {
		this.subJoints.add(joint);
	}

	public List<Joint> getSubJoints() {
		return this.subJoints;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/** The bind transform relative to the parent joint. */
	public OpenMatrix4f getLocalTransform() {
		return this.localTransform;
	}

	public OpenMatrix4f getToOrigin() {
		return this.toOrigin;
	}

	/** Sets this joint's and every descendant's to-origin from the parent's model-space bind transform. */
	public void initOriginTransform(OpenMatrix4f parentTransform) {
		OpenMatrix4f modelTransform = OpenMatrix4f.mul(parentTransform, this.localTransform, null);
		OpenMatrix4f.invert(modelTransform, this.toOrigin);

		for (Joint joint : this.subJoints) {
			joint.initOriginTransform(modelTransform);
		}
	}
}
