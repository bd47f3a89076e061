package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Reads a vanilla {@link ModelPart} tree out as a {@link RawMesh}, either at rest for shape data or
 * driven by the live pose for rendering.
 */
public final class VanillaPartCapture
{
    /**
     * The 1.5 block height of the model origin, in blocks rather than units.
     */
    public static final float MODEL_Y_OFFSET = 1.5F;
    
    private VanillaPartCapture() {}
    
    /**
     * Pushes the base transform from model units into part space (flip, then drop 1.5 blocks).
     */
    public static void applyBaseTransform(PoseStack poseStack)
    {
        // The two half turns together negate x and y and keep z, the same mapping as the bridge in
        // VanillaPoseSync.
        poseStack.m_252781_((new Quaternionf()).rotationY((float) Math.PI));
        poseStack.m_252781_((new Quaternionf()).rotationX((float) Math.PI));
        // Applied after the turns, so the drop happens in the flipped frame.
        poseStack.m_252880_(0.0F, -MODEL_Y_OFFSET, 0.0F);
    }
    
    /**
     * Whether this part or anything under it has cuboids.
     */
    public static boolean hasGeometry(ModelPart root)
    {
        if (!root.f_104212_.isEmpty())
        {
            return true;
        }
        for (ModelPart child : root.f_104213_.values())
        {
            if (hasGeometry(child))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads {@code root} at rest, leaving the model untouched.
     */
    public static void capture(RawMesh out, ModelPart root, String rootName, int anchorDepth, @Nullable LiveSource source)
    {
        capture(out, root, rootName, anchorDepth, source, null);
    }
    
    /**
     * Reads {@code root} at rest with {@code anchor}, if given, loaded as the root's pose. Groups deeper
     * than {@code anchorDepth} get a live transform when a live source is given. The model's pose is
     * restored afterwards.
     */
    public static void capture(RawMesh out, ModelPart root, String rootName, int anchorDepth, @Nullable LiveSource source, @Nullable PartPose anchor)
    {
        List<PartState> saved = Lists.newArrayList();
        // The snapshot is taken before the reset, so restore() brings back the live pose, not the
        // bind pose.
        collectState(root, saved);
        
        try
        {
            for (PartState state : saved)
            {
                state.resetToBind();
            }
            if (anchor != null)
            {
                // Applied after the reset, so only the root takes the anchor; every descendant
                // stays at bind.
                root.m_171322_(anchor);
            }
            
            PoseStack poseStack = new PoseStack();
            applyBaseTransform(poseStack);
            
            List<String> path = Lists.newArrayList();
            descend(out, poseStack, root, rootName, path, 0, anchorDepth, source);
        }
        finally
        {
            for (PartState state : saved)
            {
                state.restore();
            }
        }
        out.finish();
    }
    
    private static void descend(RawMesh out, PoseStack poseStack, ModelPart part, String path, List<String> childPath, int depth, int anchorDepth, @Nullable LiveSource source)
    {
        // Empty parts emit nothing and push no pose.
        if (part.f_104212_.isEmpty() && part.f_104213_.isEmpty())
        {
            return;
        }
        // The push and the pop at the end keep one part's transform from leaking into its
        // siblings.
        poseStack.m_85836_();
        part.m_104299_(poseStack);
        
        // A part that fails the flag checks emits no group, but its children are still visited.
        if (part.f_104207_ && !part.f_233556_ && !part.f_104212_.isEmpty())
        {
            RawMesh.Group group = out.beginGroup(path);
            
            for (ModelPart.Cube cube : part.f_104212_)
            {
                emitCube(out, poseStack.m_85850_(), cube);
            }
            // The root is depth 0. With anchorDepth 0, the root's group has no live transform and
            // its children do.
            if (depth > anchorDepth && source != null)
            {
                // childPath is copied because the same list is changed as the descent goes on.
                group.liveTransform = liveTransformOf(poseStack.m_85850_().m_252922_(), source, Lists.newArrayList(childPath));
            }
        }
        
        for (Map.Entry<String, ModelPart> child : part.f_104213_.entrySet())
        {
            childPath.add(child.getKey());
            // Group names join with '/'. Example: root "body" and child "head" give "body/head".
            descend(out, poseStack, child.getValue(), path + "/" + child.getKey(), childPath, depth + 1, anchorDepth, source);
            childPath.remove(childPath.size() - 1);
        }
        poseStack.m_85849_();
    }
    
    private static void emitCube(RawMesh out, PoseStack.Pose pose, ModelPart.Cube cube)
    {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        
        for (ModelPart.Polygon polygon : cube.f_104341_)
        {
            if (polygon == null)
            {
                continue;
            }
            
            Vector3f normal = normalMatrix.transform(new Vector3f(polygon.f_104360_));
            int[] corners = new int[4];
            
            for (int i = 0; i < 4; i++)
            {
                ModelPart.Vertex vertex = polygon.f_104359_[i];
                // Cube positions are divided by 16 into blocks. Example: 8 becomes 0.5.
                Vector4f position = matrix.transform(new Vector4f(vertex.f_104371_.x() / 16.0F, vertex.f_104371_.y() / 16.0F, vertex.f_104371_.z() / 16.0F, 1.0F));
                corners[i] = out.addVertex(position.x(), position.y(), position.z(), normal.x(), normal.y(), normal.z(), vertex.f_104372_, vertex.f_104373_);
            }
            out.addQuad(corners[0], corners[1], corners[2], corners[3]);
        }
    }
    
    /**
     * The group's transform from bind to live space: the bind transform is inverted and kept, and the
     * live transform is read lazily on each call by walking the vanilla tree, so the part runs in step
     * with the animation.
     */
    private static Supplier<OpenMatrix4f> liveTransformOf(Matrix4f bindMatrix, LiveSource source, List<String> childPath)
    {
        // A copy is passed, so later changes to the pose stack entry cannot reach the kept
        // inverse.
        OpenMatrix4f inverseBind = OpenMatrix4f.importFromMojangMatrix(new Matrix4f(bindMatrix));
        inverseBind.invert();
        
        // Returns null when there is no current part or a name on the path is missing. Callers
        // must handle null.
        return () ->
        {
            ModelPart part = source.current();
            
            if (part == null)
            {
                return null;
            }
            
            PoseStack poseStack = new PoseStack();
            applyBaseTransform(poseStack);
            // Walks root first, then each child, in the same order as descend.
            part.m_104299_(poseStack);
            
            for (String name : childPath)
            {
                if (!part.m_233562_(name))
                {
                    return null;
                }
                part = part.m_171324_(name);
                part.m_104299_(poseStack);
            }
            
            OpenMatrix4f live = OpenMatrix4f.importFromMojangMatrix(new Matrix4f(poseStack.m_85850_().m_252922_()));
            
            // Live times inverse bind. When the live pose equals the bind pose, the result is the
            // identity.
            return OpenMatrix4f.mul(live, inverseBind, null);
        };
    }
    
    /**
     * A part and its transform fields, snapshotted and restored around the bind readout.
     */
    private static final class PartState
    {
        private final ModelPart part;
        private final float x, y, z, xRot, yRot, zRot, xScale, yScale, zScale;
        
        PartState(ModelPart part)
        {
            this.part = part;
            this.x = part.f_104200_;
            this.y = part.f_104201_;
            this.z = part.f_104202_;
            this.xRot = part.f_104203_;
            this.yRot = part.f_104204_;
            this.zRot = part.f_104205_;
            this.xScale = part.f_233553_;
            this.yScale = part.f_233554_;
            this.zScale = part.f_233555_;
        }
        
        void resetToBind()
        {
            PartPose bind = this.part.m_233566_();
            this.part.m_171322_(bind);
            this.part.f_233553_ = 1.0F;
            this.part.f_233554_ = 1.0F;
            this.part.f_233555_ = 1.0F;
        }
        
        void restore()
        {
            this.part.f_104200_ = this.x;
            this.part.f_104201_ = this.y;
            this.part.f_104202_ = this.z;
            this.part.f_104203_ = this.xRot;
            this.part.f_104204_ = this.yRot;
            this.part.f_104205_ = this.zRot;
            this.part.f_233553_ = this.xScale;
            this.part.f_233554_ = this.yScale;
            this.part.f_233555_ = this.zScale;
        }
    }
    
    /**
     * Snapshots a part and all of its descendants.
     */
    private static void collectState(ModelPart part, List<PartState> out)
    {
        // Preorder, root first. restore() runs over the same list.
        out.add(new PartState(part));
        for (ModelPart child : part.f_104213_.values())
        {
            collectState(child, out);
        }
    }
}
