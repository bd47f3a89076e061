package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.gameasset.Armatures;

/**
 * Re-bakes humanoid models from captured vertex data into {@link RebakedMesh}es skinned to the biped
 * armature.
 *
 * <p>Results and failures are cached by key; a failed bake returns null rather than throwing.</p>
 */
public final class ModelRebaker {
    private ModelRebaker() {
    }

    /**
     * A key is in at most one of CACHE and FAILED.
     */
    private static final Map<String, RebakedMesh> CACHE = Maps.newHashMap();
    private static final Set<String> FAILED = Sets.newHashSet();

    public static void clear() {
        // Meshes are destroyed before being dropped, so a mesh obtained earlier must not be used
        // after clear().
        CACHE.values().forEach(SkinnedMesh::destroy);
        CACHE.clear();
        FAILED.clear();
    }

    /**
     * Bakes a humanoid model into a skinned mesh, or returns null when it cannot be baked.
     *
     * @param cacheKey identifies the model in the cache
     */
    @Nullable
    public static RebakedMesh bakeHumanoid(String cacheKey, HumanoidModel<?> model) {
        RebakedMesh cached = CACHE.get(cacheKey);

        if (cached != null) {
            return cached;
        }

        // A failed key is not tried again until clear().
        if (FAILED.contains(cacheKey)) {
            return null;
        }

        try {
            RebakedMesh baked = bakeUncached(model);

            if (baked == null) {
                FAILED.add(cacheKey);
                return null;
            }

            CACHE.put(cacheKey, baked);
            return baked;
        } catch (Throwable t) {
            FAILED.add(cacheKey);
            return null;
        }
    }

    /**
     * Captures and assembles without touching the cache.
     *
     * <p>Part substitution is tried first; when it gives no result, weights are solved over the captured
     * mesh instead.</p>
     */
    @Nullable
    private static RebakedMesh bakeUncached(HumanoidModel<?> model) {
        // The rig is looked up by the biped's joint count. Without one, nothing is baked.
        TemplateRig rig = TemplateRig.get(Armatures.BIPED.get().getJointNumber());

        if (rig == null) {
            return null;
        }

        List<LiveSource> liveSources = Lists.newArrayList();
        RawMesh mesh = MeshCapture.captureHumanoid(model, liveSources);

        if (mesh == null || mesh.isEmpty()) {
            return null;
        }

        // Normals are repaired before both paths, so substitution and the solver see the same
        // normals.
        mesh.repairNormals();

        PartSubstitution.Result substituted = PartSubstitution.substitute(mesh, rig,
                Armatures.BIPED.get().getJointNumber(), null);

        if (substituted != null) {
            // Provenance "body" marks the substitution path; "part tree" marks the solver path.
            RebakedMesh built = MeshAssembler.assemble(substituted.mesh(), substituted.weights(), "body", null);
            built.addLiveSources(liveSources);
            return built;
        }

        WeightSolver.Report report = new WeightSolver.Report();
        WeightSolver.Refined refined = WeightSolver.solveRefined(mesh, rig, report);

        if (refined == null) {
            return null;
        }

        RebakedMesh assembled = MeshAssembler.assemble(refined.mesh(), refined.weights(), "part tree", null);
        assembled.addLiveSources(liveSources);
        // Surface binding is done only on the solver path.
        SurfaceBinder.bind(assembled, refined.mesh());
        return assembled;
    }
}
