package yesman.epicfight.client.renderer.shader.compute;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Shared per-joint matrices that skinning fills before it transforms vertices. */
public final class ComputeShaderSetup {
	/** More than any armature's joint count. */
	private static final int MAX_JOINTS = 128;

	/** Skinning matrix of each joint. */
	public static final OpenMatrix4f[] TOTAL_POSES = new OpenMatrix4f[MAX_JOINTS];
	/** The same without translation, for normals. */
	public static final OpenMatrix4f[] TOTAL_NORMALS = new OpenMatrix4f[MAX_JOINTS];

	static {
		for (int i = 0; i < MAX_JOINTS; i++) {
			TOTAL_POSES[i] = new OpenMatrix4f();
			TOTAL_NORMALS[i] = new OpenMatrix4f();
		}
	}

	private ComputeShaderSetup() {
	}
}
