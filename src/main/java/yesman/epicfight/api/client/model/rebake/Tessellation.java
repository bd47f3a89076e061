/*
 * Picks a tessellation step for each mesh group by checking whether its skin weights vary.
 * chooseSteps calls varies once per group. varies turns each triangle corner's sparse weights into
 * a per-joint array through dense, and compares each one with the group's first corner.
 */
package yesman.epicfight.api.client.model.rebake;

import java.util.Arrays;

/**
 * Decides the tessellation step each mesh group needs.
 */
public final class Tessellation
{
    private Tessellation() {}
    
    
    /**
     * Returns, per group, the tessellation step to use: 0.125 where the skin weights vary across the
     * group, 0 otherwise. A group varies when a vertex's skin weights differ meaningfully from those of
     * the group's first vertex.
     */
    public static float[] chooseSteps(RawMesh mesh, SkinWeights weights, int jointCount)
    {
        float[] steps = new float[mesh.groups().size()];
        
        for (int index = 0; index < mesh.groups().size(); index++)
        {
            steps[index] = varies(mesh, weights, mesh.groups().get(index), jointCount) ? RebakeConfig.TESSELLATION_STEP : 0.0F;
        }
        return steps;
    }
    
    private static boolean varies(RawMesh mesh, SkinWeights weights, RawMesh.Group group, int jointCount)
    {
        float[] first = null;
        float[] current = new float[jointCount];
        
        for (int triangle = group.firstTriangle; triangle < group.firstTriangle + group.triangleCount; triangle++)
        {
            for (int corner = 0; corner < 3; corner++)
            {
                dense(weights, mesh.triangleVertex(triangle, corner), current);
                
                if (first == null)
                {
                    // The clone is needed because current is refilled for every corner and would
                    // otherwise overwrite the reference weights.
                    first = current.clone();
                    continue;
                }
                
                float distance = 0.0F;
                
                for (int joint = 0; joint < jointCount; joint++)
                {
                    distance += Math.abs(first[joint] - current[joint]);
                }
                
                // Half the summed absolute difference. Moving a full weight from joint 0 to joint
                // 1 gives a distance of 2, which halves to 1.
                if (distance * 0.5F > RebakeConfig.RIGID_WEIGHT_TOLERANCE)
                {
                    return true;
                }
            }
        }
        // An empty group, or one whose corners all stay within tolerance, gets step 0.
        return false;
    }
    
    private static void dense(SkinWeights weights, int vertex, float[] dest)
    {
        Arrays.fill(dest, 0.0F);
        // Each vertex owns MAX_INFLUENCES slots, and counts gives how many of them are used.
        int base = vertex * TemplateRig.MAX_INFLUENCES;
        
        for (int index = 0; index < weights.counts[vertex]; index++)
        {
            int joint = weights.jointIds[base + index];
            
            // Joint ids outside the array are skipped. Repeated ids add their weights together on
            // the next line.
            if (joint >= 0 && joint < dest.length)
            {
                dest[joint] += weights.weights[base + index];
            }
        }
    }
}
