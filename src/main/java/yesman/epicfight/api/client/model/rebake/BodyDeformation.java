package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Deforms the triangle corners of a body mesh on the CPU.
 *
 * <p>
 * {@link #prepare} reads, for every corner of every triangle in the mesh, its rest position together
 * with the joints that drive it and their weights. {@link #beginFrame} then skins those corners with
 * the given pose, and the result is available through {@link #deformedCorners} until
 * {@link #endFrame} is called.
 */
public final class BodyDeformation {
    /**
     * The body the corners below were read from, compared by identity to detect a model swap.
     */
    @Nullable
    private static SkinnedMesh source;

    /** Rest position of corner c, as {@code c * 3 + axis}. */
    private static float[] restCorners = new float[0];

    /**
     * Corner c's influences lie at {@code influenceStart[c] .. influenceStart[c + 1]}, parallel in
     * {@link #influenceJoint} (already through {@code affectingJointIndices}) and {@link #influenceWeight}.
     */
    private static int[] influenceStart = new int[0];
    private static IntArrayList influenceJoint = new IntArrayList();
    private static FloatArrayList influenceWeight = new FloatArrayList();

    private static int cornerCount;

    /** Skinned corners of the current frame, {@code c * 3 + axis}. */
    private static float[] deformed = new float[0];
    private static boolean valid;

    private BodyDeformation() {
    }

    /** Forget the body the rest-pose corners came from. */
    public static void invalidateRest() {
        source = null;
        valid = false;
    }

    /**
     * Read every corner of every triangle out of the body, with its joint influences. Re-reads only
     * when a different body is passed.
     */
    public static void prepare(SkinnedMesh body) {
        // Compared by identity: passing the same body object again keeps the old corners even if
        // its arrays changed. invalidateRest clears source to force a re-read.
        if (source == body) {
            return;
        }

        source = body;
        FloatArrayList corners = new FloatArrayList();
        IntArrayList starts = new IntArrayList();
        influenceJoint = new IntArrayList();
        influenceWeight = new FloatArrayList();

        float[] positions = body.positions();
        int[] counts = body.affectingJointCounts();

        for (Map.Entry<String, ? extends MeshPart> e : body.getPartEntry()) {
            List<VertexBuilder> vertices = e.getValue().getVertices();

            // Every three consecutive vertices form one triangle; a trailing partial one is skipped.
            for (int t = 0; t + 2 < vertices.size(); t += 3) {
                for (int k = 0; k < 3; k++) {
                    // Corners are stored per triangle, so a vertex shared by several triangles is
                    // copied once for each.
                    int idx = vertices.get(t + k).position;
                    corners.add(positions[idx * 3]);
                    corners.add(positions[idx * 3 + 1]);
                    corners.add(positions[idx * 3 + 2]);

                    starts.add(influenceJoint.size());

                    for (int i = 0; i < counts[idx]; i++) {
                        influenceJoint.add(body.affectingJointIndices()[idx][i]);
                        influenceWeight.add(body.weights()[body.affectingWeightIndices()[idx][i]]);
                    }
                }
            }
        }

        // Closing sentinel, so influenceStart holds cornerCount + 1 entries and influenceStart[c +
        // 1] is valid for the last corner. Two corners with 2 and 3 influences give [0, 2, 5].
        starts.add(influenceJoint.size());

        restCorners = corners.toFloatArray();
        influenceStart = starts.toIntArray();
        // Only whole triangles are stored, so cornerCount is a multiple of 3 and triangleCount
        // divides exactly.
        cornerCount = restCorners.length / 3;
        deformed = new float[restCorners.length];
        // The old deformed values no longer match the new corners, so deformedCorners stays null
        // until the next beginFrame.
        valid = false;
    }

    /**
     * Deform the body for this frame.
     *
     * @param bodyArmature The armature of the body, used for each joint's to-origin matrix.
     * @param currentPose  The pose matrix of each joint, indexed by joint id.
     */
    public static void beginFrame(Armature bodyArmature, OpenMatrix4f[] currentPose) {
        // With no body or no triangles, deformedCorners stays null for this frame.
        if (source == null || cornerCount == 0) {
            valid = false;
            return;
        }

        // Skinning matrix per joint: currentPose[j] * toOrigin[j].
        List<OpenMatrix4f> skinning = Lists.newArrayListWithCapacity(currentPose.length);

        for (int j = 0; j < currentPose.length; j++) {
            // Every id below currentPose.length is looked up in the armature, so each one needs a
            // joint there.
            skinning.add(OpenMatrix4f.mul(currentPose[j], bodyArmature.searchJointById(j).getToOrigin(), null));
        }

        for (int c = 0; c < cornerCount; c++) {
            float x = restCorners[c * 3];
            float y = restCorners[c * 3 + 1];
            float z = restCorners[c * 3 + 2];
            float px = 0F;
            float py = 0F;
            float pz = 0F;

            for (int i = influenceStart[c]; i < influenceStart[c + 1]; i++) {
                int j = influenceJoint.getInt(i);

                // Influences naming a joint with no pose matrix are skipped, and the other weights
                // are not renormalised.
                if (j < 0 || j >= skinning.size()) {
                    continue;
                }

                // The corner is treated as a point (w = 1), so m30, m31 and m32 add the
                // translation.
                OpenMatrix4f m = skinning.get(j);
                float w = influenceWeight.getFloat(i);

                // Weighted sum of the corner transformed by each influencing joint's matrix.
                px += w * (m.m00 * x + m.m10 * y + m.m20 * z + m.m30);
                py += w * (m.m01 * x + m.m11 * y + m.m21 * z + m.m31);
                pz += w * (m.m02 * x + m.m12 * y + m.m22 * z + m.m32);
            }

            deformed[c * 3] = px;
            deformed[c * 3 + 1] = py;
            deformed[c * 3 + 2] = pz;
        }

        valid = true;
    }

    public static void endFrame() {
        valid = false;
    }

    /**
     * Rest position of corner {@code c}. {@code c * 3 + axis}, axis being X, Y, Z.
     */
    public static float[] restCorners() {
        return restCorners;
    }

    public static int triangleCount() {
        return cornerCount / 3;
    }

    /** The corners as deformed this frame, or null outside a frame. Axis-ordered like {@link #restCorners}. */
    @Nullable
    public static float[] deformedCorners() {
        // This is the live array, overwritten by the next beginFrame, so a caller holding it
        // across frames sees later values.
        return valid ? deformed : null;
    }
}
