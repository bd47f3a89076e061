/*
 * Bakes a worn layer into skinned meshes bound to the armature, and caches the result under a
 * string key. bake is the entry point. It checks the per-key state sets and maps, draws the layer
 * offscreen in a rest pose, and first tries to swap each connected piece for template shell
 * geometry. If that fails, it nudges model parts to learn which region each vertex follows,
 * averages template weights per region, and assembles one mesh per render type. Cached results are
 * captured again from time to time and compared by shape signature, and typesNow matches the baked
 * render types to the ones the layer asks for when drawn. All state lives in static collections
 * shared across keys, and clear empties every one of them.
 */
package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;

public final class WornRebaker {
    /**
     * One assembled mesh together with the render type its triangles were captured under. A list
     * may hold several entries with the same type, because the shell path adds one per connected
     * piece.
     */
    public record Baked(RebakedMesh mesh, RenderType renderType) {
    }

    /**
     * Keys carry the "#slim" suffix added in bake, and the tint suffix from keyed when callers use
     * it, so each variant gets its own entry.
     */
    private static final Map<String, List<Baked>> CACHE = Maps.newHashMap();
    /**
     * Keys whose bake failed after drawing something; skipFor rejects them until clear is called.
     */
    private static final Set<String> UNSUITABLE = Sets.newHashSet();

    /** 아무것도 그리지 않은 키는 여기 적힌 시각까지 다시 짜지 않습니다. */
    private static final Map<String, Long> QUIET = Maps.newHashMap();

    /** 모양이 거듭 바뀌어서 직접 그리게 두는 키. */
    private static final Set<String> DRAWS_ITSELF = Sets.newHashSet();

    /** 짤 때의 모양 서명. */
    private static final Map<String, Integer> SHAPE_WHEN_BAKED = Maps.newHashMap();
    /** 모양을 다시 확인할 시각. */
    private static final Map<String, Long> LOOK_AGAIN_AT = Maps.newHashMap();

    /**
     * Time between shape checks of a cached key.
     */
    private static final long LOOK_AGAIN_INTERVAL_MS = 2_000L;
    /**
     * Time before a key that drew nothing is tried again.
     */
    private static final long QUIET_RETRY_MS = 500L;

    /** 부위를 찾지 못했을 때, 칠한 양이 이 비율보다 적은 부위는 가장 많이 칠한 부위에 합칩니다. */
    private static final float SEPARATE_OBJECT_SHARE = 0.25f;

    /**
     * Never instantiated; all state is static.
     */
    private WornRebaker() {
    }

    /**
     * Empties all nine collections, so every key is baked from scratch on its next call.
     */
    public static void clear() {
        CACHE.clear();
        UNSUITABLE.clear();
        QUIET.clear();
        DRAWS_ITSELF.clear();
        SHAPE_WHEN_BAKED.clear();
        LOOK_AGAIN_AT.clear();
        DREW_NOTHING.clear();
        WONT_SAY.clear();
        MOVED_ONCE.clear();
    }

    /**
     * Returns the cached list, a freshly baked list, or null. The checks run in a fixed order:
     * slim suffix, give-up set, cache with shape check, then the retry gates. For example, "cape"
     * on a slim wearer becomes "cape#slim", so slim and wide wearers never share an entry.
     */
    public static @Nullable List<Baked> bake(String key, LivingEntity wearer, Armature armature,
                                             LayerAttachment.AtRest render) {
        boolean slim = TemplateRig.isSlim(wearer);
        if (slim) {
            key += "#slim";
        }
        // Checked before the cache, so a key that has been given up is not baked again until
        // clear.
        if (DRAWS_ITSELF.contains(key)) {
            return null;
        }
        long now = System.currentTimeMillis();
        List<Baked> cached = CACHE.get(key);
        if (cached != null) {
            // A false result has already dropped the cache entry. This call returns null, and the
            // next call rebakes because the cache miss falls through to skipFor.
            return stillTheSameShape(key, wearer, armature, render, now) ? cached : null;
        }
        if (skipFor(key, now)) {
            return null;
        }

        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(wearer);
        // A one-element array lets the nested bakeWith report an empty capture on top of returning
        // null.
        boolean[] drewNothing = new boolean[1];
        List<Baked> baked = renderer instanceof LivingEntityRenderer<?, ?> living
                && living.m_7200_() instanceof HumanoidModel<?> humanoid
                ? bakeWith(key, humanoid, armature, render, drewNothing, slim)
                : null;

        // remember tells the two failures apart: an empty capture is retried after QUIET_RETRY_MS,
        // and any other null marks the key unsuitable.
        if (baked == null || baked.isEmpty()) {
            remember(key, drewNothing[0], now);
            return null;
        }

        // On success the retry gate is lifted and the first shape check is set for
        // LOOK_AGAIN_INTERVAL_MS later.
        QUIET.remove(key);
        CACHE.put(key, baked);
        LOOK_AGAIN_AT.put(key, now + LOOK_AGAIN_INTERVAL_MS);
        return baked;
    }

    /**
     * 때때로 다시 찍어 모양이 그대로인지 봅니다.
     * 처음 바뀌면 다시 짜게 하고, 또 바뀌면 직접 그리게 둡니다.
     */
    private static boolean stillTheSameShape(String key, LivingEntity wearer, Armature armature,
                                             LayerAttachment.AtRest render, long now) {
        // No check is scheduled yet, or it is not due, so the cached list is kept.
        Long lookAgainAt = LOOK_AGAIN_AT.get(key);
        if (lookAgainAt == null || now < lookAgainAt) {
            return true;
        }
        // The next check is scheduled before the capture, so a capture that returns early still
        // waits a full interval.
        LOOK_AGAIN_AT.put(key, now + LOOK_AGAIN_INTERVAL_MS);

        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(wearer);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)
                || !(living.m_7200_() instanceof HumanoidModel<?> humanoid)) {
            // When the renderer is no longer humanoid, or the capture fails or is empty, the cache
            // is kept rather than dropped.
            return true;
        }
        RawMesh fresh = captureAtRest(humanoid, armature, render);
        if (fresh == null || fresh.isEmpty()) {
            return true;
        }

        // bake never writes SHAPE_WHEN_BAKED. The baseline is therefore the first capture taken at
        // a check after baking, not the bake itself.
        Integer wasShaped = SHAPE_WHEN_BAKED.get(key);
        int shapeNow = shapeSignature(fresh);
        if (wasShaped == null) {
            SHAPE_WHEN_BAKED.put(key, shapeNow);
            return true;
        }
        // The Integer is unboxed for the comparison. A match clears MOVED_ONCE, so only changes at
        // consecutive checks escalate. Change, baseline, same, change rebakes twice and never
        // gives up.
        if (wasShaped == shapeNow) {
            MOVED_ONCE.remove(key);
            return true;
        }

        // First change: drop the entry and baseline so the next bake call rebakes. MOVED_ONCE
        // keeps the key through the next baseline check.
        if (MOVED_ONCE.add(key)) {
            CACHE.remove(key);
            SHAPE_WHEN_BAKED.remove(key);
            LOOK_AGAIN_AT.remove(key);
            return false;
        }
        // A second change with no matching check in between: the key is given up, and later bakes
        // return null.
        CACHE.remove(key);
        SHAPE_WHEN_BAKED.remove(key);
        LOOK_AGAIN_AT.remove(key);
        MOVED_ONCE.remove(key);
        DRAWS_ITSELF.add(key);
        return false;
    }

    /** 엔티티 정점 포맷이 아닌 종류를 같은 텍스처의 엔티티 종류로 바꿉니다. */
    static RenderType asEntityFormat(RenderType type) {
        // Null, or a type already using DefaultVertexFormat.f_85812_, is returned unchanged.
        if (type == null || type.m_110508_() == DefaultVertexFormat.f_85812_) {
            return type;
        }
        // With no texture there is nothing to build a replacement from.
        ResourceLocation sheet = CapturingVertexConsumer.textureOf(type);
        if (sheet == null) {
            return type;
        }
        // The choice between the two factories rests only on whether the type's string form
        // contains "translucent".
        boolean blends = type.toString().contains("translucent");
        return blends
                ? RenderType.m_110470_(sheet)
                : RenderType.m_110458_(sheet);
    }

    /** 위치를 1/4096 단위로 반올림해 해시합니다. */
    static int shapeSignature(RawMesh mesh) {
        // Seeding with the vertex count makes meshes of different sizes differ. Each coordinate is
        // snapped to a 1/4096 grid before hashing, so 0.50003 and 0.5 both give 0.5. Values near a
        // grid midpoint can still fall on different sides. Integer overflow simply wraps.
        int signature = mesh.vertexCount();
        for (int v = 0; v < mesh.vertexCount(); v++) {
            signature = signature * 31 + Float.floatToIntBits(Math.round(mesh.px(v) * 4096f) / 4096f);
            signature = signature * 31 + Float.floatToIntBits(Math.round(mesh.py(v) * 4096f) / 4096f);
            signature = signature * 31 + Float.floatToIntBits(Math.round(mesh.pz(v) * 4096f) / 4096f);
        }
        return signature;
    }

    /** 종류를 물었을 때 잇달아 아무것도 그리지 않은 횟수. */
    private static final Map<String, Integer> DREW_NOTHING = Maps.newHashMap();
    /** 모양이 한 번 바뀐 키. */
    private static final Set<String> MOVED_ONCE = Sets.newHashSet();
    /** 종류를 알려 주지 않지만 그냥 두면 그리는 키. */
    private static final Set<String> WONT_SAY = Sets.newHashSet();

    /**
     * Draws the layer once with an empty PoseStack and counts the vertices emitted, or returns -1
     * if drawing throws. The finally block finishes the buffers on both paths.
     */
    public static int verticesDrawnBy(LayerAttachment.AtRest render) {
        RawMesh drawn = new RawMesh();
        CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(drawn);
        try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
            render.render(new PoseStack(), buffers);
        } catch (Throwable t) {
            return -1;
        } finally {
            buffers.finish();
        }
        return drawn.vertexCount();
    }

    /**
     * The same capture as verticesDrawnBy, reduced to whether anything was drawn; a throw counts
     * as not drawing.
     */
    private static boolean drawsWhenLeftAlone(LayerAttachment.AtRest render) {
        RawMesh drawn = new RawMesh();
        CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(drawn);
        try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
            render.render(new PoseStack(), buffers);
        } catch (Throwable t) {
            return false;
        } finally {
            buffers.finish();
        }
        return drawn.vertexCount() > 0;
    }

    /** 지금 그리면서 쓰는 종류를 물어 짜 둔 것마다 돌려줍니다. */
    public static List<RenderType> typesNow(String key, List<Baked> baked, LayerAttachment.AtRest render) {
        // An identity set counts distinct RenderType instances, and TypeProbe is told how many
        // types to expect. The result has one type per baked entry, in the same order, or null.
        Set<RenderType> kinds = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Baked pass : baked) {
            kinds.add(pass.renderType());
        }
        // Keys that never name their types skip probing and reuse the baked types in entity
        // format.
        if (WONT_SAY.contains(key)) {
            return baked.stream().map(Baked::renderType).map(WornRebaker::asEntityFormat).toList();
        }

        List<RenderType> asked = TypeProbe.askedFor(kinds.size(), render);
        // A null answer gives no information: the miss counter is reset and the baked types are
        // kept.
        if (asked == null) {
            DREW_NOTHING.remove(key);
            return baked.stream().map(Baked::renderType).map(WornRebaker::asEntityFormat).toList();
        }

        // An empty answer is counted as a miss. Misses 1 and 2 keep the baked types. On miss 3 the
        // layer is drawn once: if it draws, the key joins WONT_SAY; if not, null is returned. From
        // miss 4 on, null is returned until a non-empty or null answer resets the count.
        if (asked.isEmpty()) {
            int missed = DREW_NOTHING.merge(key, 1, Integer::sum);
            if (missed < 3) {
                return baked.stream().map(Baked::renderType).map(WornRebaker::asEntityFormat).toList();
            }
            if (missed == 3 && drawsWhenLeftAlone(render)) {
                WONT_SAY.add(key);
                return baked.stream().map(Baked::renderType).map(WornRebaker::asEntityFormat).toList();
            }
            return null;
        }

        DREW_NOTHING.remove(key);
        List<RenderType> now = Lists.newArrayList();
        for (int i = 0; i < baked.size(); i++) {
            now.add(asEntityFormat(refreshed(baked, i, asked)));
        }
        return now;
    }

    /** 같은 텍스처에서 같은 순번의 종류를 고릅니다. */
    private static RenderType refreshed(List<Baked> baked, int index, List<RenderType> asked) {
        // Picks the asked type for one baked entry, matching by texture and by position among
        // entries on the same texture.
        RenderType was = baked.get(index).renderType();
        ResourceLocation sheet = CapturingVertexConsumer.textureOf(was);

        // rank counts earlier baked entries on the same texture. With baked [A on sheet1, B on
        // sheet2, C on sheet1] and index 2, rank is 1. If the asked types on sheet1 are [X, Y],
        // the result is Y, and with only [X] the min clamps to X.
        int rank = 0;
        for (int i = 0; i < index; i++) {
            if (Objects.equals(CapturingVertexConsumer.textureOf(baked.get(i).renderType()), sheet)) {
                rank++;
            }
        }

        List<RenderType> onSheet = asked.stream()
                .filter(type -> Objects.equals(CapturingVertexConsumer.textureOf(type), sheet))
                .toList();
        // No asked type is on this texture. A single asked type is taken unless both textures are
        // known and differ; otherwise the old type stays. With a null sheet, contradicts is false,
        // so a lone asked type is always taken.
        if (onSheet.isEmpty()) {
            ResourceLocation drawnOn = asked.size() == 1 ? CapturingVertexConsumer.textureOf(asked.get(0)) : null;
            boolean contradicts = sheet != null && drawnOn != null && !sheet.equals(drawnOn);
            return asked.size() == 1 && !contradicts ? asked.get(0) : was;
        }
        return onSheet.get(Math.min(rank, onSheet.size() - 1));
    }

    /**
     * A zero tint leaves the key as is; keyed("cape", 0xFF0000) gives "cape/ff0000".
     */
    public static String keyed(String base, int tint) {
        return tint == 0 ? base : base + "/" + Integer.toHexString(tint);
    }

    /**
     * Unsuitable keys are always skipped; quiet keys are skipped only until their retry time.
     */
    static boolean skipFor(String key, long now) {
        if (UNSUITABLE.contains(key)) {
            return true;
        }
        Long quietUntil = QUIET.get(key);
        return quietUntil != null && now < quietUntil;
    }

    /**
     * An empty capture earns a short wait, and any other failure is permanent until clear.
     */
    static void remember(String key, boolean drewNothing, long now) {
        if (drewNothing) {
            QUIET.put(key, now + QUIET_RETRY_MS);
        } else {
            UNSUITABLE.add(key);
        }
    }

    /**
     * Public entry that uses the wide template and discards the drew-nothing flag.
     */
    public static @Nullable List<Baked> bakeWith(String key, HumanoidModel<?> humanoid, Armature armature,
                                                 LayerAttachment.AtRest render) {
        return bakeWith(key, humanoid, armature, render, new boolean[1]);
    }

    private static @Nullable List<Baked> bakeWith(String key, HumanoidModel<?> humanoid, Armature armature,
                                                  LayerAttachment.AtRest render, boolean[] drewNothing) {
        return bakeWith(key, humanoid, armature, render, drewNothing, false);
    }

    private static @Nullable List<Baked> bakeWith(String key, HumanoidModel<?> humanoid, Armature armature,
                                                  LayerAttachment.AtRest render, boolean[] drewNothing,
                                                  boolean slim) {
        // Any throw anywhere in the pipeline yields null. Steps run in order: template, rest
        // capture, shell attempt, probing, binding, the no-change test, then one mesh per render
        // type.
        try {
            // The template is chosen by joint count and slim; null means there is none for this
            // armature.
            TemplateRig rig = TemplateRig.get(armature.getJointNumber(), slim);
            if (rig == null) {
                return null;
            }

            RawMesh captured = new RawMesh();
            CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(captured);
            // The snapshot is taken before the scope opens, so finally can restore the model parts
            // even if drawing throws.
            ModelSnapshot snapshot = ModelSnapshot.of(humanoid);
            try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
                // The parts are reset before the empty pose is synced, so leftover part state does
                // not leak into the capture.
                ModelSnapshot.restToBindPose(humanoid);
                VanillaPoseSync.apply(humanoid, armature, armature.getPoseAsTransformMatrix(Pose.EMPTY_POSE, false));
                PoseStack atRest = new PoseStack();
                VanillaPoseSync.pushPartSpace(atRest);
                render.render(atRest, buffers);
            } catch (Throwable t) {
                return null;
            } finally {
                buffers.finish();
                if (snapshot != null) {
                    snapshot.restore();
                }
            }

            // Flags the empty capture, so bake schedules a short retry instead of marking the key
            // unsuitable.
            if (captured.isEmpty()) {
                drewNothing[0] = true;
                return null;
            }
            // The shell result is used only when every piece was substituted and at least one
            // bends.
            List<Baked> shell = asShell(captured, rig, armature, key);
            if (shell != null) {
                return shell;
            }

            // Null when a second capture differs from the first or no probe moved anything.
            JointNames.Region[] probed = limbPerVertexByProbing(humanoid, armature, render, captured);
            if (probed == null) {
                return null;
            }

            float[][] weightOfVertex = bindByPiece(captured, rig, armature, probed);
            if (weightOfVertex == null) {
                return null;
            }

            // A mesh that would ride rigidly on the vanilla part joints is not baked. bake then
            // marks the key unsuitable, because drewNothing stays false.
            if (!changesAnything(weightOfVertex, armature)) {
                return null;
            }

            List<Baked> baked = Lists.newArrayList();
            for (RenderType type : renderTypesOf(captured)) {
                // cameFrom maps each subset vertex back to its captured index, so weightsFor can
                // look up the bound weights.
                IntArrayList cameFrom = new IntArrayList();
                RawMesh subset = subsetFor(captured, type, cameFrom);
                SkinWeights weights = weightsFor(subset, cameFrom, weightOfVertex, armature.getJointNumber());
                // A render type whose subset or weights fail is skipped, and the other types are
                // still baked.
                if (subset.isEmpty() || weights == null) {
                    continue;
                }
                baked.add(new Baked(MeshAssembler.assemble(subset, weights, "worn", null), type));
            }
            if (baked.isEmpty()) {
                return null;
            }

            return baked;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 이어진 조각마다 부위를 정하고, 부위별로 한 벌의 가중치를 붙입니다. */
    @Nullable
    private static float[][] bindByPiece(RawMesh mesh, TemplateRig rig, Armature armature,
                                         @Nullable JointNames.Region[] probed) {
        // Piece ids come from connectedPieces. Pieces are grouped by probed region, each group
        // gets one averaged weight array, and that array is shared by every vertex of the group's
        // triangles.
        int[] piece = connectedPieces(mesh);

        // Used as an ordered set of piece ids, in the order their first triangle appears.
        Map<Integer, Boolean> byPiece = Maps.newLinkedHashMap();
        float[][] weightOfVertex = new float[mesh.vertexCount()][];

        for (int t = 0; t < mesh.triangleCount(); t++) {
            byPiece.putIfAbsent(piece[t], Boolean.TRUE);
        }

        Map<JointNames.Region, List<Integer>> byLimb = Maps.newLinkedHashMap();
        // A piece no probe moved has a null region, so this map must take a null key.
        Map<JointNames.Region, Integer> paintPerLimb = Maps.newLinkedHashMap();
        int paintTotal = 0;
        for (Map.Entry<Integer, Boolean> entry : byPiece.entrySet()) {
            RawMesh only = copyTriangles(mesh, t -> piece[t] == entry.getKey(), null);
            // The region most of the piece's corners followed when probed, or null if none moved.
            JointNames.Region limb = probedLimbOf(mesh, piece, entry.getKey(), probed);
            int paint = paintedAmount(only);
            byLimb.computeIfAbsent(limb, key -> Lists.newArrayList()).add(entry.getKey());
            paintPerLimb.merge(limb, paint, Integer::sum);
            paintTotal += paint;
        }

        // held is the region with the most painted samples; on a tie the first one seen is kept.
        JointNames.Region held = null;
        int mostPaint = -1;
        for (Map.Entry<JointNames.Region, Integer> entry : paintPerLimb.entrySet()) {
            if (entry.getValue() > mostPaint) {
                mostPaint = entry.getValue();
                held = entry.getKey();
            }
        }
        if (probed == null && held != null && paintTotal > 0) {
            for (JointNames.Region limb : Lists.newArrayList(byLimb.keySet())) {
                if (limb == held) {
                    continue;
                }
                if ((float) paintPerLimb.getOrDefault(limb, 0) / paintTotal >= SEPARATE_OBJECT_SHARE) {
                    continue;
                }
                byLimb.get(held).addAll(byLimb.remove(limb));
            }
        }

        // Weights are restricted to the group's region. A null region makes restingWeightsIn
        // return null at once, so such pieces fall back to the UNKNOWN region.
        for (Map.Entry<JointNames.Region, List<Integer>> entry : byLimb.entrySet()) {
            JointNames.Region limb = entry.getKey();
            List<Integer> pieces = entry.getValue();
            RawMesh together = copyTriangles(mesh, t -> pieces.contains(piece[t]), null);

            float[] weights = restingWeightsIn(together, rig, limb, armature.getJointNumber());
            if (weights == null) {
                weights = restingWeightsIn(together, rig, JointNames.Region.UNKNOWN, armature.getJointNumber());
            }
            if (weights == null) {
                return null;
            }

            // Every corner gets the same array instance. pieces.contains is a linear list scan for
            // each triangle.
            for (int t = 0; t < mesh.triangleCount(); t++) {
                if (pieces.contains(piece[t])) {
                    for (int corner = 0; corner < 3; corner++) {
                        weightOfVertex[mesh.triangleVertex(t, corner)] = weights;
                    }
                }
            }
        }

        // A vertex not used by any triangle keeps no weights, and the whole bind fails.
        for (float[] weights : weightOfVertex) {
            if (weights == null) {
                return null;
            }
        }
        return weightOfVertex;
    }

    /**
     * 모델 부위를 하나씩 옮겨 그려 보고, 따라 움직인 정점을 그 부위에 붙입니다.
     *
     * @param atRest 쉬는 자세로 찍은 모양
     * @return 정점마다의 부위, 아무것도 움직이지 않거나 찍은 모양이 흔들리면 null
     */
    @Nullable
    private static JointNames.Region[] limbPerVertexByProbing(HumanoidModel<?> humanoid, Armature armature,
                                                              LayerAttachment.AtRest render, RawMesh atRest) {
        // Pairs each nudged model part with the region its vertices are assigned to.
        record Probe(String limb, ModelPart part, JointNames.Region region) {
        }

        // Probes run in this order, and the first one that moves a vertex claims it. Head
        // therefore wins over body for any vertex both move.
        Probe[] probes = {
                new Probe("head", humanoid.f_102808_, JointNames.Region.HEAD_REGION),
                new Probe("body", humanoid.f_102810_, JointNames.Region.TORSO_REGION),
                new Probe("rightArm", humanoid.f_102811_, JointNames.Region.ARM_RIGHT),
                new Probe("leftArm", humanoid.f_102812_, JointNames.Region.ARM_LEFT),
                new Probe("rightLeg", humanoid.f_102813_, JointNames.Region.LEG_RIGHT),
                new Probe("leftLeg", humanoid.f_102814_, JointNames.Region.LEG_LEFT)
        };

        JointNames.Region[] limbs = new JointNames.Region[atRest.vertexCount()];
        boolean anyMoved = false;

        // 다시 찍어도 같은 모양이어야 옮긴 결과를 비교할 수 있습니다.
        RawMesh again = captureAtRest(humanoid, armature, render);
        // A second capture must match the first within 1e-4 per axis, or the displacements below
        // would be noise.
        if (again == null || again.vertexCount() != atRest.vertexCount() || !sameGeometry(atRest, again)) {
            return null;
        }

        for (Probe probe : probes) {
            // Parts the model does not have are skipped.
            if (probe.part() == null) {
                continue;
            }
            RawMesh moved = new RawMesh();
            CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(moved);
            // The snapshot restore undoes the nudge after each probe, so probes do not add up.
            ModelSnapshot snapshot = ModelSnapshot.of(humanoid);
            try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
                // Unlike bakeWith, no restToBindPose happens here; only the empty pose is synced
                // before the nudge.
                VanillaPoseSync.apply(humanoid, armature, armature.getPoseAsTransformMatrix(Pose.EMPTY_POSE, false));
                probe.part().f_104200_ += PROBE_NUDGE;
                PoseStack stack = new PoseStack();
                VanillaPoseSync.pushPartSpace(stack);
                render.render(stack, buffers);
            } catch (Throwable t) {
                return null;
            } finally {
                buffers.finish();
                if (snapshot != null) {
                    snapshot.restore();
                }
            }

            // Displacements are compared by index, so the vertex count must not change.
            if (moved.vertexCount() != atRest.vertexCount()) {
                return null;
            }

            for (int v = 0; v < limbs.length; v++) {
                float dx = moved.px(v) - atRest.px(v);
                float dy = moved.py(v) - atRest.py(v);
                float dz = moved.pz(v) - atRest.pz(v);
                // A squared comparison avoids a square root: a move of 0.1 gives 0.01, which is
                // not above the threshold, so it does not count.
                if (dx * dx + dy * dy + dz * dz > PROBE_MOVED * PROBE_MOVED && limbs[v] == null) {
                    limbs[v] = probe.region();
                    anyMoved = true;
                }
            }
        }

        // A null result means no probe moved any vertex.
        return anyMoved ? limbs : null;
    }

    /** 부위를 옮겨 볼 거리. */
    private static final float PROBE_NUDGE = 8f;
    /** 움직였다고 볼 최소 거리. */
    private static final float PROBE_MOVED = 0.1f;

    /** 가장 센 관절이 0.9 이상이면 단단하다고 봅니다. */
    private static boolean isRigid(float[] weights) {
        // Only the largest weight matters. An empty array gives 0.
        float strongest = 0f;
        for (float weight : weights) {
            strongest = Math.max(strongest, weight);
        }
        return strongest >= RebakeConfig.PURE_BAND_WEIGHT;
    }

    /** 쉬는 자세로 한 번 찍습니다. */
    private static @Nullable RawMesh captureAtRest(HumanoidModel<?> humanoid, Armature armature,
                                                   LayerAttachment.AtRest render) {
        // Returns an empty mesh if nothing is drawn and null if drawing throws; the part state is
        // restored either way.
        RawMesh out = new RawMesh();
        CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(out);
        ModelSnapshot snapshot = ModelSnapshot.of(humanoid);
        try (OffscreenCapture.Scope scope = OffscreenCapture.begin(buffers)) {
            VanillaPoseSync.apply(humanoid, armature, armature.getPoseAsTransformMatrix(Pose.EMPTY_POSE, false));
            PoseStack stack = new PoseStack();
            VanillaPoseSync.pushPartSpace(stack);
            render.render(stack, buffers);
        } catch (Throwable t) {
            return null;
        } finally {
            buffers.finish();
            if (snapshot != null) {
                snapshot.restore();
            }
        }
        return out;
    }

    /**
     * Compares vertices by index with a tolerance of 1e-4 per axis, so the same shape emitted in a
     * different order fails.
     */
    private static boolean sameGeometry(RawMesh first, RawMesh second) {
        if (first.vertexCount() != second.vertexCount()) {
            return false;
        }
        for (int v = 0; v < first.vertexCount(); v++) {
            if (Math.abs(first.px(v) - second.px(v)) > 1.0e-4f
                    || Math.abs(first.py(v) - second.py(v)) > 1.0e-4f
                    || Math.abs(first.pz(v) - second.pz(v)) > 1.0e-4f) {
                return false;
            }
        }
        return true;
    }

    /** 조각마다 템플릿 겉면으로 바꿔 봅니다. 하나라도 못 바꾸거나 어디도 굽지 않으면 null. */
    private static @Nullable List<Baked> asShell(RawMesh captured, TemplateRig rig, Armature armature, String key) {
        // Each connected piece of each render type is substituted on its own. One failed piece
        // fails all, and a result where nothing bends also returns null, sending bakeWith to the
        // probing path.
        List<Baked> baked = Lists.newArrayList();
        boolean anyBends = false;
        for (RenderType type : renderTypesOf(captured)) {
            RawMesh subset = subsetFor(captured, type, null);
            if (subset.isEmpty()) {
                continue;
            }
            int[] piece = connectedPieces(subset);
            Set<Integer> ids = Sets.newLinkedHashSet();
            for (int t = 0; t < subset.triangleCount(); t++) {
                ids.add(piece[t]);
            }
            // Built from the subset's first texture and closed in finally, even when a piece fails
            // and the method returns early.
            TextureCoverage coverage = TextureCoverage.of(firstTextureOf(subset));
            try {
                for (int id : ids) {
                    RawMesh one = copyTriangles(subset, t -> piece[t] == id, null);
                    PartSubstitution.Result rebuilt = PartSubstitution.substitute(one, rig, armature.getJointNumber(), coverage);
                    if (rebuilt == null) {
                        return null;
                    }
                    anyBends |= bends(rebuilt.weights(), armature.getJointNumber());
                    baked.add(new Baked(MeshAssembler.assemble(rebuilt.mesh(), rebuilt.weights(), "worn shell", null), type));
                }
            } finally {
                if (coverage != null) {
                    coverage.close();
                }
            }
        }
        return baked.isEmpty() || !anyBends ? null : baked;
    }

    /** 한 부위 안에서 둘 이상의 관절을 쓰면 굽는다고 봅니다. */
    private static boolean bends(SkinWeights weights, int jointCount) {
        // Collects every joint any vertex uses, then counts each joint under the first region, in
        // enum order, that permits it, skipping UNKNOWN. Two joints both first permitted by
        // ARM_RIGHT give a count of 2, which means it bends.
        Set<Integer> joints = Sets.newHashSet();
        for (int vertex = 0; vertex < weights.vertexCount; vertex++) {
            int base = vertex * TemplateRig.MAX_INFLUENCES;
            for (int i = 0; i < weights.counts[vertex]; i++) {
                joints.add(weights.jointIds[base + i]);
            }
        }
        Map<JointNames.Region, Integer> perLimb = new EnumMap<>(JointNames.Region.class);
        for (int joint : joints) {
            for (JointNames.Region region : JointNames.Region.values()) {
                if (region != JointNames.Region.UNKNOWN && region.permits(joint)) {
                    perLimb.merge(region, 1, Integer::sum);
                    break;
                }
            }
        }
        return perLimb.values().stream().anyMatch(count -> count > 1);
    }

    /** 모든 정점이 바닐라 부위 관절 하나에만 붙으면 바뀌는 것이 없습니다. */
    private static boolean changesAnything(float[][] weightOfVertex, Armature armature) {
        // Joint names missing from the armature are simply left out of the set.
        Set<Integer> placing = Sets.newHashSet();
        for (String name : new String[]{"Head", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L"}) {
            Joint joint = armature.searchJointByName(name);
            if (joint != null) {
                placing.add(joint.getId());
            }
        }
        // A vertex with weights 0.7 and 0.3 carries two joints and returns true at once. Weights
        // of 1.0 on the Head joint alone pass. Only a mesh where every vertex passes this way
        // returns false.
        for (float[] dense : weightOfVertex) {
            int carrying = 0;
            int only = -1;
            for (int joint = 0; joint < dense.length; joint++) {
                if (dense[joint] > 1e-4f) {
                    carrying++;
                    only = joint;
                }
            }
            if (carrying != 1 || !placing.contains(only)) {
                return true;
            }
        }
        return false;
    }

    /** 조각의 정점들이 가장 많이 따라간 부위. */
    private static @Nullable JointNames.Region probedLimbOf(RawMesh mesh, int[] piece, int id,
                                                            JointNames.Region[] probed) {
        // Counted per triangle corner, so a vertex shared by several triangles is counted several
        // times. The EnumMap iterates in declaration order and the strict > keeps the earlier
        // region on a tie.
        Map<JointNames.Region, Integer> tally = new EnumMap<>(JointNames.Region.class);
        for (int t = 0; t < mesh.triangleCount(); t++) {
            if (piece[t] != id) {
                continue;
            }
            for (int corner = 0; corner < 3; corner++) {
                JointNames.Region limb = probed[mesh.triangleVertex(t, corner)];
                if (limb != null) {
                    tally.merge(limb, 1, Integer::sum);
                }
            }
        }
        JointNames.Region best = null;
        int most = 0;
        for (Map.Entry<JointNames.Region, Integer> entry : tally.entrySet()) {
            if (entry.getValue() > most) {
                most = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    /** 텍스처에서 칠해진 표본의 수. */
    private static int paintedAmount(RawMesh piece) {
        // A one-element array lets the lambda count. Groups with no coverage add nothing.
        int[] painted = {0};
        for (RawMesh.Group group : piece.groups()) {
            TextureCoverage coverage = TextureCoverage.of(group.texture);
            if (coverage == null) {
                continue;
            }
            try {
                coverage.forEachPaintedSample(piece, group.firstTriangle, group.triangleCount,
                        (x, y, z) -> painted[0]++);
            } finally {
                coverage.close();
            }
        }
        return painted[0];
    }

    /** 같은 위치의 정점을 함께 쓰는 삼각형끼리 한 조각으로 묶습니다. */
    private static int[] connectedPieces(RawMesh mesh) {
        // Union-find over triangles. Corners are matched by quantized position rather than vertex
        // index, so triangles that touch at the same spot join even when their vertices are
        // separate. Each piece id is the index of its root triangle, so ids are not contiguous.
        int triangles = mesh.triangleCount();
        int[] parent = new int[triangles];
        for (int t = 0; t < triangles; t++) {
            parent[t] = t;
        }

        Map<Long, Integer> seen = Maps.newHashMap();
        for (int t = 0; t < triangles; t++) {
            for (int corner = 0; corner < 3; corner++) {
                int v = mesh.triangleVertex(t, corner);
                // Records the first triangle seen at each position; later triangles there are
                // joined to it.
                Integer other = seen.putIfAbsent(positionKey(mesh.px(v), mesh.py(v), mesh.pz(v)), t);
                if (other != null) {
                    int a = find(parent, t);
                    int b = find(parent, other);
                    if (a != b) {
                        parent[b] = a;
                    }
                }
            }
        }

        int[] piece = new int[triangles];
        for (int t = 0; t < triangles; t++) {
            piece[t] = find(parent, t);
        }
        return piece;
    }

    /** 1/8192 단위로 나눈 좌표를 축마다 21비트씩 담습니다. */
    private static long positionKey(float x, float y, float z) {
        // The mask wraps the coordinates: 1.0 maps to 8192, and -1/8192 maps to 0x1FFFFF.
        // Positions exactly 256 units apart on an axis share a key.
        long qx = Math.round(x * 8192f) & 0x1FFFFFL;
        long qy = Math.round(y * 8192f) & 0x1FFFFFL;
        long qz = Math.round(z * 8192f) & 0x1FFFFFL;
        return qx | (qy << 21) | (qz << 42);
    }

    /**
     * Path halving: each step points a node at its grandparent, which keeps chains short.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * 조각 아래 템플릿의 가중치를 모아 평균을 냅니다.
     * 칠해진 표본이 없으면 정점으로 대신합니다.
     */
    @Nullable
    private static float[] restingWeightsIn(RawMesh piece, TemplateRig rig, JointNames.Region limb,
                                            int jointCount) {
        // A null region yields null, which makes bindByPiece fall back to UNKNOWN.
        if (limb == null) {
            return null;
        }

        TemplateRig.Match scratch = rig.newMatch();
        float[] total = new float[jointCount];
        int[] taken = {0};
        int[] rigidUnderneath = {0};

        for (RawMesh.Group group : piece.groups()) {
            TextureCoverage coverage = TextureCoverage.of(group.texture);
            if (coverage == null) {
                continue;
            }
            try {
                // Each painted sample projects onto the closest template point in the region and
                // adds that point's weights.
                coverage.forEachPaintedSample(piece, group.firstTriangle, group.triangleCount, (x, y, z) -> {
                    if (rig.closestPoint(x, y, z, limb, scratch)) {
                        // Bounded by both lengths, so a template with more joints than the
                        // armature is cut off.
                        for (int joint = 0; joint < jointCount && joint < scratch.weights.length; joint++) {
                            total[joint] += scratch.weights[joint];
                        }
                        if (isRigid(scratch.weights)) {
                            rigidUnderneath[0]++;
                        }
                        taken[0]++;
                    }
                });
            } finally {
                coverage.close();
            }
        }

        // With no painted samples, for example when there is no coverage, the mesh vertices are
        // used instead.
        if (taken[0] == 0) {
            for (int v = 0; v < piece.vertexCount(); v++) {
                if (rig.closestPoint(piece.px(v), piece.py(v), piece.pz(v), limb, scratch)) {
                    for (int joint = 0; joint < jointCount && joint < scratch.weights.length; joint++) {
                        total[joint] += scratch.weights[joint];
                    }
                    if (isRigid(scratch.weights)) {
                        rigidUnderneath[0]++;
                    }
                    taken[0]++;
                }
            }
        }
        if (taken[0] == 0) {
            return null;
        }

        // The sum is normalized to 1; a near-zero sum means there are no usable weights.
        float sum = 0f;
        for (float weight : total) {
            sum += weight;
        }
        if (sum <= 1e-5f) {
            return null;
        }
        for (int joint = 0; joint < jointCount; joint++) {
            total[joint] /= sum;
        }

        // 절반 이상이 단단한 곳 위에 있으면 가장 센 관절 하나에만 붙입니다.
        if (rigidUnderneath[0] * 2 >= taken[0]) {
            // With 10 samples taken and 5 rigid, 10 >= 10, so everything snaps to the strongest
            // joint. On a tie the lowest joint index wins.
            int strongest = 0;
            for (int joint = 1; joint < jointCount; joint++) {
                if (total[joint] > total[strongest]) {
                    strongest = joint;
                }
            }
            Arrays.fill(total, 0f);
            total[strongest] = 1f;
        }
        return total;
    }

    /**
     * Distinct types in first-seen order, skipping empty groups and null types; equality uses
     * equals.
     */
    private static List<RenderType> renderTypesOf(RawMesh mesh) {
        List<RenderType> types = Lists.newArrayList();
        for (RawMesh.Group group : mesh.groups()) {
            if (!group.isEmpty() && group.renderType != null && !types.contains(group.renderType)) {
                types.add(group.renderType);
            }
        }
        return types;
    }

    private static RawMesh subsetFor(RawMesh mesh, RenderType type, IntArrayList cameFrom) {
        // Collects the triangle indices of every group whose type equals the requested one.
        Set<Integer> keep = Sets.newHashSet();
        for (RawMesh.Group group : mesh.groups()) {
            if (type.equals(group.renderType)) {
                for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
                    keep.add(t);
                }
            }
        }
        return copyTriangles(mesh, keep::contains, cameFrom);
    }

    private static RawMesh copyTriangles(RawMesh mesh, IntPredicate wanted, @Nullable IntArrayList cameFrom) {
        // The copy holds one group named "piece", textured with the source's first texture. Every
        // kept corner becomes a new vertex, so the vertex count is three times the triangle count,
        // and cameFrom gets one source index per new vertex.
        RawMesh into = new RawMesh();
        into.beginGroup("piece").texture = firstTextureOf(mesh);
        int[] triangle = new int[3];
        for (int t = 0; t < mesh.triangleCount(); t++) {
            if (!wanted.test(t)) {
                continue;
            }
            for (int corner = 0; corner < 3; corner++) {
                int v = mesh.triangleVertex(t, corner);
                triangle[corner] = into.addVertex(mesh.px(v), mesh.py(v), mesh.pz(v), mesh.nx(v), mesh.ny(v), mesh.nz(v),
                        mesh.u(v), mesh.v(v), mesh.red(v), mesh.green(v), mesh.blue(v), mesh.alpha(v), mesh.emissive(v));
                if (cameFrom != null) {
                    cameFrom.add(v);
                }
            }
            into.addTriangle(triangle[0], triangle[1], triangle[2]);
        }
        into.finish();
        return into;
    }

    private static @Nullable SkinWeights weightsFor(RawMesh subset, IntArrayList cameFrom,
                                                    float[][] weightOfVertex, int jointCount) {
        // The sizes must agree, or cameFrom cannot index the bound weights.
        if (subset.vertexCount() == 0 || cameFrom.size() != subset.vertexCount()) {
            return null;
        }
        SkinWeights weights = new SkinWeights(subset.vertexCount());
        for (int vertex = 0; vertex < subset.vertexCount(); vertex++) {
            float[] dense = weightOfVertex[cameFrom.getInt(vertex)];
            if (dense == null) {
                return null;
            }
            weights.store(vertex, dense);
        }
        return weights;
    }

    private static @Nullable ResourceLocation firstTextureOf(RawMesh mesh) {
        // Null when no group has a texture.
        for (RawMesh.Group group : mesh.groups()) {
            if (group.texture != null) {
                return group.texture;
            }
        }
        return null;
    }
}
