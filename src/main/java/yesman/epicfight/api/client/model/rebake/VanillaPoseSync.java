package yesman.epicfight.api.client.model.rebake;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Drives a vanilla {@link HumanoidModel} from its bound mesh's live armature, for the layers that are
 * still drawn by the vanilla model.
 */
public final class VanillaPoseSync
{
    private VanillaPoseSync() {}
    
    /**
     * Maps between part space and model units. The matrix is its own inverse.
     */
    private static final OpenMatrix4f MODEL_TO_PART = buildBridge();
    
    private static OpenMatrix4f buildBridge()
    {
        OpenMatrix4f matrix = new OpenMatrix4f();
        // Maps (x, y, z) to (-x, 1.5 - y, z). Example: y 0.25 becomes 1.25, and applying it again
        // gives 0.25.
        matrix.m00 = -1.0F;
        matrix.m11 = -1.0F;
        matrix.m22 = 1.0F;
        matrix.m31 = VanillaPartCapture.MODEL_Y_OFFSET;
        
        return matrix;
    }
    
    /**
     * Which bone each vanilla part stands on.
     */
    private static final String[] JOINT_FOR_PART = {"Head", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L"};
    
    /**
     * Poses the head, body, arm and leg parts from their joints, then copies the head's pose onto the
     * hat.
     */
    public static void apply(HumanoidModel<?> model, Armature armature, OpenMatrix4f[] poses)
    {
        ModelPart[] parts = {model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_};
        
        for (int i = 0; i < parts.length; i++)
        {
            applyOne(parts[i], armature, poses, JOINT_FOR_PART[i]);
        }
        // Runs after the head is posed; copying earlier would take the head's previous pose.
        copyPose(model.f_102808_, model.f_102809_);
    }
    
    /**
     * One part takes one bone's transform: the joint's pose is converted into model units and combined
     * with the part's own bind transform.
     */
    private static void applyOne(ModelPart part, Armature armature, OpenMatrix4f[] poses, String jointName)
    {
        // A missing part or joint leaves the part's current fields untouched.
        if (part == null || !armature.hasJoint(jointName))
        {
            return;
        }
        
        Joint joint = armature.searchJointByName(jointName);
        int id = joint.getId();
        
        // An id out of range or a null pose also leaves the part untouched.
        if (id < 0 || id >= poses.length || poses[id] == null)
        {
            return;
        }
        
        // Order: into model units, joint pose, the joint's to-origin, back to part space, then the
        // part's bind. When the pose times to-origin is the identity, the two bridges cancel and
        // the part keeps its bind pose.
        OpenMatrix4f live = OpenMatrix4f.mul(MODEL_TO_PART, poses[id], null);
        live = OpenMatrix4f.mul(live, joint.getToOrigin(), null);
        live = OpenMatrix4f.mul(live, MODEL_TO_PART, null);
        live = OpenMatrix4f.mul(live, bindOf(part), null);
        
        decomposeInto(live, part);
    }
    
    /**
     * A part's own bind transform in the order the renderer applies it, origin at the pivot.
     */
    private static OpenMatrix4f bindOf(ModelPart part)
    {
        PartPose bind = part.m_233566_();
        OpenMatrix4f rotation = rotationZYX(bind.f_171410_, bind.f_171409_, bind.f_171408_);
        // Pivot values are in units. Example: 16 becomes 1.0.
        rotation.m30 = bind.f_171405_ / 16.0F;
        rotation.m31 = bind.f_171406_ / 16.0F;
        rotation.m32 = bind.f_171407_ / 16.0F;
        
        return rotation;
    }
    
    /**
     * Z*Y*X, the order a model part composes its rotations with.
     */
    private static OpenMatrix4f rotationZYX(float angleZ, float angleY, float angleX)
    {
        float sa = Mth.m_14031_(angleX), ca = Mth.m_14089_(angleX);
        float sb = Mth.m_14031_(angleY), cb = Mth.m_14089_(angleY);
        float sc = Mth.m_14031_(angleZ), cc = Mth.m_14089_(angleZ);
        
        OpenMatrix4f matrix = new OpenMatrix4f();
        matrix.m00 = cb * cc;
        matrix.m01 = cb * sc;
        matrix.m02 = -sb;
        matrix.m10 = cc * sb * sa - sc * ca;
        matrix.m11 = sc * sb * sa + cc * ca;
        matrix.m12 = cb * sa;
        matrix.m20 = cc * sb * ca + sc * sa;
        matrix.m21 = sc * sb * ca - cc * sa;
        matrix.m22 = cb * ca;
        matrix.m33 = 1.0F;
        
        return matrix;
    }
    
    /**
     * Sets a part's posed fields from a transform, reversing the part's own translate and rotate.
     */
    private static void decomposeInto(OpenMatrix4f matrix, ModelPart part)
    {
        float scaleX = length(matrix.m00, matrix.m01, matrix.m02);
        float scaleY = length(matrix.m10, matrix.m11, matrix.m12);
        float scaleZ = length(matrix.m20, matrix.m21, matrix.m22);
        
        // A near-zero scale returns without changes, which avoids dividing by zero below.
        if (scaleX < 0.00001F || scaleY < 0.00001F || scaleZ < 0.00001F)
        {
            return;
        }
        float m00 = matrix.m00 / scaleX, m01 = matrix.m01 / scaleX, m02 = matrix.m02 / scaleX;
        float m11 = matrix.m11 / scaleY, m12 = matrix.m12 / scaleY;
        float m21 = matrix.m21 / scaleZ, m22 = matrix.m22 / scaleZ;
        
        // The clamp keeps float drift past ±1 from making asin return NaN.
        float yRot = (float) Math.asin(-Mth.m_14036_(m02, -1.0F, 1.0F));
        float xRot, zRot;
        
        // Near ±90 degrees about y, x and z cannot be told apart. z is set to 0 and the whole turn
        // goes into x.
        if (Math.abs(m02) < 0.9999F)
        {
            xRot = (float) Math.atan2(m12, m22);
            zRot = (float) Math.atan2(m01, m00);
        }
        else
        {
            xRot = (float) Math.atan2(-m21, m11);
            zRot = 0.0F;
        }
        
        // Back from blocks to units, the reverse of the divide by 16 in bindOf.
        part.f_104200_ = matrix.m30 * 16.0F;
        part.f_104201_ = matrix.m31 * 16.0F;
        part.f_104202_ = matrix.m32 * 16.0F;
        part.f_104203_ = xRot;
        part.f_104204_ = yRot;
        part.f_104205_ = zRot;
        // Scale comes from row lengths, so it is never negative.
        part.f_233553_ = scaleX;
        part.f_233554_ = scaleY;
        part.f_233555_ = scaleZ;
    }
    
    private static float length(float x, float y, float z)
    {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
    
    private static void copyPose(ModelPart from, ModelPart to)
    {
        if (from == null || to == null)
        {
            return;
        }
        to.f_104200_ = from.f_104200_; to.f_104201_ = from.f_104201_; to.f_104202_ = from.f_104202_;
        to.f_104203_ = from.f_104203_; to.f_104204_ = from.f_104204_; to.f_104205_ = from.f_104205_;
        to.f_233553_ = from.f_233553_; to.f_233554_ = from.f_233554_; to.f_233555_ = from.f_233555_;
    }
    
    /**
     * Pushes the transform from part space back to model units.
     */
    public static void pushPartSpace(PoseStack poseStack)
    {
        // The reverse of applyBaseTransform: lift by 1.5, then negate x and y.
        poseStack.m_252880_(0.0F, VanillaPartCapture.MODEL_Y_OFFSET, 0.0F);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
    }
}
