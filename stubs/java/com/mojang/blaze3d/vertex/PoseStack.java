// Stand-in of the game for this project: not the real game code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms, each a pose matrix and the normal matrix that goes with it. */
public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		this.poses.add(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void m_85836_() {
		Pose top = this.poses.getLast();
		this.poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
	}

	public void m_85849_() {
		this.poses.removeLast();
	}

	public Pose m_85850_() {
		return this.poses.getLast();
	}

	public void m_252880_(float x, float y, float z) {
		this.poses.getLast().pose.translate(x, y, z);
	}

	public void m_85841_(float x, float y, float z) {
		Pose top = this.poses.getLast();
		top.pose.scale(x, y, z);

		// The normal matrix takes the inverse scale, so normals stay perpendicular to the surface
		// (and flip with a negative scale); a uniform scale only keeps its sign.
		if (x == y && y == z) {
			top.normal.scale(Math.signum(x));
		} else {
			top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
		}
	}

	public void m_252781_(Quaternionf rotation) {
		Pose top = this.poses.getLast();
		top.pose.rotate(rotation);
		top.normal.rotate(rotation);
	}

	public void m_252931_(Matrix4f matrix) {
		this.poses.getLast().pose.mul(matrix);
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f m_252922_() {
			return this.pose;
		}

		public Matrix3f m_252943_() {
			return this.normal;
		}
	}
}
