package yesman.epicfight.api.client.model.rebake;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Decides which two armature joints a layer's geometry is attached between, by capturing the layer drawn at
 * rest and tallying where its painted samples land on the template rig.
 *
 * <p>The result is {@code [placedBy, owner]}: the joint the layer is drawn at, and the joint that holds most
 * of its geometry within the chosen limb. {@link #NONE} leaves the layer drawn as-is.</p>
 */
public final class LayerAttachment {
    /** No attachment: the layer is drawn as-is. */
    public static final int[] NONE = {-1, -1};

    /** Share of the placed samples a single region must hold for it to count as the layer's limb. */
    private static final float LOCALISED_SHARE = 0.8F;

    /** Share of the placed samples that must lie in the centred region for it to count as the worn limb. */
    private static final float WORN_LIMB_SHARE = 0.6F;

    /** The joint each region's layers are drawn at. */
    private static final Map<JointNames.Region, String> PLACED_BY = Map.of(
            JointNames.Region.HEAD_REGION, "Head",
            JointNames.Region.TORSO_REGION, "Chest",
            JointNames.Region.ARM_RIGHT, "Arm_R",
            JointNames.Region.ARM_LEFT, "Arm_L",
            JointNames.Region.LEG_RIGHT, "Thigh_R",
            JointNames.Region.LEG_LEFT, "Thigh_L");

    /**
     * Keyed by the caller's key. NONE is stored too, so a layer that failed or had no placement is
     * not rendered again until clear().
     */
    private static final Map<Object, int[]> CACHE = new ConcurrentHashMap<>();

    private LayerAttachment() {
    }

    /**
     * Drops every decided attachment, so the next of() call for any key renders the layer again.
     */
    public static void clear() {
        CACHE.clear();
    }

    /** Draws a layer into the given buffers under the given pose stack. */
    public interface AtRest {
        void render(PoseStack poseStack, MultiBufferSource bufferSource) throws Exception;
    }

    /**
     * The attachment for a key, decided on first use by rendering the layer with the armature at rest,
     * or {@link #NONE} when nothing supports a placement.
     */
    public static int[] of(Object key, LivingEntity entity, Armature armature, AtRest render) {
        // The lookup and the store are not one step. Two callers on a new key may both render, and
        // the last result stored wins.
        int[] known = CACHE.get(key);

        if (known != null) {
            return known;
        }

        int[] decided = decide(entity, armature, render);
        CACHE.put(key, decided);
        return decided;
    }

    /**
     * Every failure returns NONE rather than throwing: no template rig, a non-living renderer, a
     * non-humanoid model, or a throw while drawing. of() caches that NONE like any other result.
     */
    private static int[] decide(LivingEntity entity, Armature armature, AtRest render) {
        try {
            TemplateRig rig = TemplateRig.get(armature.getJointNumber());

            EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);

            // Only a living renderer with a humanoid model can be posed from the armature.
            if (rig == null || !(renderer instanceof LivingEntityRenderer<?, ?> living)
                    || !(living.m_7200_() instanceof HumanoidModel<?> model)) {
                return NONE;
            }

            RawMesh captured = new RawMesh();
            CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(captured);

            // The capture poses the model's parts; the snapshot puts them back afterwards.
            ModelSnapshot snapshot = ModelSnapshot.of(model);

            // The catch returns NONE, but the finally block still runs. The buffers are finished
            // and the parts restored even when the layer throws.
            try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
                // Pose the model from the armature's rest pose before drawing the layer.
                VanillaPoseSync.apply(model, armature, armature.getPoseAsTransformMatrix(Pose.EMPTY_POSE, false));

                PoseStack atRest = new PoseStack();
                VanillaPoseSync.pushPartSpace(atRest);

                render.render(atRest, buffers);
            } catch (Throwable t) {
                return NONE;
            } finally {
                // Runs before attachmentOf at the end, so the tally reads a finished capture.
                buffers.finish();

                // A null snapshot leaves the model's parts as the capture posed them.
                if (snapshot != null) {
                    snapshot.restore();
                }
            }

            return attachmentOf(captured, rig, armature);
        } catch (Throwable t) {
            return NONE;
        }
    }

    /** The region holding most of a capture, or {@code UNKNOWN} when no region holds enough of it. */
    public static JointNames.Region limbOf(RawMesh captured, TemplateRig rig) {
        if (captured.vertexCount() == 0) {
            return JointNames.Region.UNKNOWN;
        }

        // Only samples the rig assigns to a joint are counted. The shares below ignore the rest.
        Tally tally = new Tally(rig);

        for (RawMesh.Group group : captured.groups()) {
            TextureCoverage coverage = TextureCoverage.of(group.texture);

            // A group without coverage adds no painted samples. It can still count through the
            // vertex fallback if no group adds any.
            if (coverage == null) {
                continue;
            }

            try {
                coverage.forEachPaintedSample(captured, group.firstTriangle, group.triangleCount, tally::add);
            } finally {
                // Closed even when sampling throws.
                coverage.close();
            }
        }

        // No painted samples: fall back to the raw vertices.
        if (tally.placed == 0) {
            for (int v = 0; v < captured.vertexCount(); v++) {
                tally.add(captured.px(v), captured.py(v), captured.pz(v));
            }
        }

        return tally.limb();
    }

    /**
     * The region a capture is centred in, falling back to the region holding most of it, or {@code UNKNOWN}
     * when too little of the capture lies in that region.
     */
    public static JointNames.Region wornLimbOf(RawMesh captured, TemplateRig rig) {
        if (captured.vertexCount() == 0) {
            return JointNames.Region.UNKNOWN;
        }

        Tally tally = new Tally(rig);

        for (RawMesh.Group group : captured.groups()) {
            TextureCoverage coverage = TextureCoverage.of(group.texture);

            if (coverage == null) {
                continue;
            }

            try {
                coverage.forEachPaintedSample(captured, group.firstTriangle, group.triangleCount, tally::add);
            } finally {
                coverage.close();
            }
        }

        // Same fallback as limbOf: raw vertices are used only when no painted sample was placed.
        if (tally.placed == 0) {
            for (int v = 0; v < captured.vertexCount(); v++) {
                tally.add(captured.px(v), captured.py(v), captured.pz(v));
            }
        }

        return tally.wornLimb();
    }

    /** The joint pair a capture is attached between, or {@link #NONE}. */
    public static int[] attachmentOf(RawMesh captured, TemplateRig rig, Armature armature) {
        if (captured.vertexCount() == 0) {
            return NONE;
        }

        Tally tally = new Tally(rig);

        for (RawMesh.Group group : captured.groups()) {
            TextureCoverage coverage = TextureCoverage.of(group.texture);

            if (coverage == null) {
                continue;
            }

            try {
                coverage.forEachPaintedSample(captured, group.firstTriangle, group.triangleCount, tally::add);
            } finally {
                coverage.close();
            }
        }

        // Same fallback as limbOf. Vertices the rig does not place are dropped here too.
        if (tally.placed == 0) {
            for (int v = 0; v < captured.vertexCount(); v++) {
                tally.add(captured.px(v), captured.py(v), captured.pz(v));
            }
        }

        return tally.resolve(armature);
    }

    /**
     * Counts placed samples per dominant joint and sums their positions. placed counts only
     * samples with a joint, so every share and the centroid ignore unplaced ones.
     */
    private static final class Tally {
        private final TemplateRig rig;
        /**
         * Reused by every add call, so one Tally must not be fed from two threads at once.
         */
        private final TemplateRig.Match scratch;
        private final java.util.Map<Integer, Integer> byJoint = new java.util.HashMap<>();
        private double cx;
        private double cy;
        private double cz;
        private int placed;

        /** The first known region that permits the joint, or {@code UNKNOWN}. */
        private static JointNames.Region regionOf(int joint) {
            for (JointNames.Region region : JointNames.Region.values()) {
                if (region != JointNames.Region.UNKNOWN && region.permits(joint)) {
                    return region;
                }
            }

            return JointNames.Region.UNKNOWN;
        }

        private Tally(TemplateRig rig) {
            this.rig = rig;
            this.scratch = rig.newMatch();
        }

        void add(float x, float y, float z) {
            int joint = rig.dominantJointAt(x, y, z, JointNames.Region.UNKNOWN, this.scratch);

            // No dominant joint: the sample is left out of every count and out of the centroid.
            if (joint < 0) {
                return;
            }

            this.byJoint.merge(joint, 1, Integer::sum);
            this.cx += x;
            this.cy += y;
            this.cz += z;
            this.placed++;
        }

        /** The region at the centroid of the placed samples, when enough of them lie in it. */
        JointNames.Region wornLimb() {
            if (this.placed == 0) {
                return JointNames.Region.UNKNOWN;
            }

            // Mean of the placed samples. For example, three samples at y 1, 2 and 3 put the
            // centroid at y 2.
            JointNames.Region limb = JointNames.regionByPosition(
                    (float) (this.cx / this.placed), (float) (this.cy / this.placed), (float) (this.cz / this.placed));

            // When the centroid has no region, use the majority region instead.
            if (limb == JointNames.Region.UNKNOWN) {
                limb = limb();
            }

            if (limb == JointNames.Region.UNKNOWN) {
                return JointNames.Region.UNKNOWN;
            }

            int inLimb = 0;

            // Counts the samples whose joint falls in the chosen limb, whether the limb came from
            // the centroid or from the majority.
            for (java.util.Map.Entry<Integer, Integer> entry : this.byJoint.entrySet()) {
                if (regionOf(entry.getKey()) == limb) {
                    inLimb += entry.getValue();
                }
            }

            // The test is strict. 6 of 10 samples (0.6) keeps the limb; 5 of 10 gives UNKNOWN.
            return (float) inLimb / this.placed < WORN_LIMB_SHARE ? JointNames.Region.UNKNOWN : limb;
        }

        /** The region holding the most samples, or {@code UNKNOWN} when it holds too small a share. */
        JointNames.Region limb() {
            if (this.placed == 0) {
                return JointNames.Region.UNKNOWN;
            }

            java.util.Map<JointNames.Region, Integer> byRegion = new java.util.EnumMap<>(JointNames.Region.class);

            for (java.util.Map.Entry<Integer, Integer> entry : this.byJoint.entrySet()) {
                byRegion.merge(regionOf(entry.getKey()), entry.getValue(), Integer::sum);
            }

            JointNames.Region best = JointNames.Region.UNKNOWN;
            int most = 0;

            for (java.util.Map.Entry<JointNames.Region, Integer> entry : byRegion.entrySet()) {
                // Strict comparison, so a tie keeps the region that comes first in enum order.
                if (entry.getValue() > most) {
                    most = entry.getValue();
                    best = entry.getKey();
                }
            }

            // 8 of 10 samples (0.8) keeps the region; 7 of 10 gives UNKNOWN. UNKNOWN can itself be
            // the majority when most joints belong to no region.
            return (float) most / this.placed < LOCALISED_SHARE ? JointNames.Region.UNKNOWN : best;
        }

        /**
         * The joint the majority region's layers are drawn at and the joint holding most samples within that
         * region, or {@link #NONE} when no region holds enough of the samples or the two joints coincide.
         */
        int[] resolve(Armature armature) {
            if (this.placed == 0) {
                return NONE;
            }

            java.util.Map<JointNames.Region, Integer> byRegion = new java.util.EnumMap<>(JointNames.Region.class);

            for (java.util.Map.Entry<Integer, Integer> entry : this.byJoint.entrySet()) {
                byRegion.merge(regionOf(entry.getKey()), entry.getValue(), Integer::sum);
            }

            JointNames.Region limb = null;
            int inLimb = 0;

            for (java.util.Map.Entry<JointNames.Region, Integer> entry : byRegion.entrySet()) {
                if (entry.getValue() > inLimb) {
                    inLimb = entry.getValue();
                    limb = entry.getKey();
                }
            }

            // With placed above zero, byJoint is never empty, so limb is set. An UNKNOWN majority
            // still yields NONE.
            if (limb == null || limb == JointNames.Region.UNKNOWN || (float) inLimb / this.placed < LOCALISED_SHARE) {
                return NONE;
            }

            int owner = -1;
            int best = 0;

            // Strict comparison. Joints tied for most samples are settled by HashMap iteration
            // order.
            for (java.util.Map.Entry<Integer, Integer> entry : this.byJoint.entrySet()) {
                if (regionOf(entry.getKey()) == limb && entry.getValue() > best) {
                    best = entry.getValue();
                    owner = entry.getKey();
                }
            }

            if (owner < 0) {
                return NONE;
            }

            // Regions without a placing joint are left unattached.
            String placedByName = PLACED_BY.get(limb);

            if (placedByName == null) {
                return NONE;
            }

            Joint placedBy = armature.searchJointByName(placedByName);

            // Placing and owning at the same joint would give an identity correction, so it is
            // left unattached.
            if (placedBy == null || placedBy.getId() == owner) {
                return NONE;
            }

            armature.searchJointById(owner);
            // Both ids index the pose array passed to apply: [0] is the placing joint, [1] the
            // owner.
            return new int[] {placedBy.getId(), owner};
        }
    }

    /**
     * Multiplies the pose stack by the transform from the placing joint's pose to the owning joint's pose.
     * Does nothing for a missing or out-of-range attachment.
     */
    public static void apply(PoseStack poseStack, @Nullable int[] attachment, OpenMatrix4f[] poses) {
        // NONE fails the first test, so apply leaves it untouched.
        if (attachment == null || attachment[0] < 0 || attachment[0] >= poses.length || attachment[1] >= poses.length) {
            return;
        }

        // owner × inverse(placedBy) moves geometry drawn at the placing joint's pose to the
        // owner's pose. For example, with pure translations at y 10 and y 4 it translates by -6.
        OpenMatrix4f correction = OpenMatrix4f.mul(poses[attachment[1]],
                OpenMatrix4f.invert(poses[attachment[0]], null), null);

        // Multiplies onto the current top of the stack, so the transforms already pushed still
        // apply.
        poseStack.m_252931_(OpenMatrix4f.exportToMojangMatrix(correction));
    }

}
