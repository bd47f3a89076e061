package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Captures and restores the state of a vanilla {@link HumanoidModel} so it can be
 * re-posed during re-baking, then put back exactly.
 *
 * The model-level flags, attack time and arm poses are captured along with the
 * transform and visibility of every part reachable from the model's root parts,
 * and restored verbatim.
 */
public final class ModelSnapshot {
	/**
	 * Parallel lists filled together in record, so one index gives a part, its nine transform
	 * values and its two flags.
	 */
	private final List<ModelPart> parts = Lists.newArrayList();
	private final List<float[]> transforms = Lists.newArrayList();
	private final List<boolean[]> flags = Lists.newArrayList();
	
	@Nullable
	private HumanoidModel<?> humanoid;
	private boolean young;
	private boolean crouching;
	private boolean riding;
	private float attackTime;
	private HumanoidModel.ArmPose leftArmPose;
	private HumanoidModel.ArmPose rightArmPose;
	
	private ModelSnapshot() {
	}
	
	/**
	 * Snapshots the given model, or returns {@code null} if it isn't a
	 * {@link HumanoidModel} or has no parts to record.
	 */
	@Nullable
	public static ModelSnapshot of(@Nullable Model model) {
		if (!(model instanceof HumanoidModel<?> humanoid)) return null;
		
		ModelSnapshot snapshot = new ModelSnapshot();
		snapshot.humanoid = humanoid;
		snapshot.young = humanoid.f_102610_;
		snapshot.crouching = humanoid.f_102817_;
		snapshot.riding = humanoid.f_102609_;
		snapshot.attackTime = humanoid.f_102608_;
		snapshot.leftArmPose = humanoid.f_102815_;
		snapshot.rightArmPose = humanoid.f_102816_;
		
		// The same seven roots are reset in restToBindPose; null roots are skipped by record.
		for (ModelPart root : new ModelPart[] {humanoid.f_102808_, humanoid.f_102809_,
			humanoid.f_102810_, humanoid.f_102811_, humanoid.f_102812_, humanoid.f_102813_, humanoid.f_102814_}) {
			snapshot.record(root);
		}
		
		// Null means no root was present, so there would be nothing to restore.
		return snapshot.parts.isEmpty() ? null : snapshot;
	}
	
	/**
	 * Depth-first walk over children. A part reachable along two paths is recorded twice with
	 * identical values, so restoring it twice is harmless.
	 */
	private void record(@Nullable ModelPart part) {
		if (part == null) return;
		this.parts.add(part);
		// The index order here must match the t[0]..t[8] reads in restore.
		this.transforms.add(new float[] {
			part.f_104200_, part.f_104201_, part.f_104202_,
			part.f_104203_, part.f_104204_, part.f_104205_,
			part.f_233553_, part.f_233554_, part.f_233555_
		});
		this.flags.add(new boolean[] {part.f_104207_, part.f_233556_});
		for (Map.Entry<String, ModelPart> child : part.f_104213_.entrySet()) {
			this.record(child.getValue());
		}
	}
	
	/**
	 * Puts the model into a clean bind pose: the {@code young}/{@code crouching}/{@code riding}
	 * flags are cleared, attack time is zeroed, both arm poses are set to empty and every
	 * root part is reset to its initial pose.
	 */
	public static void restToBindPose(HumanoidModel<?> model) {
		model.f_102610_ = false;
		model.f_102817_ = false;
		model.f_102609_ = false;
		model.f_102608_ = 0.0F;
		model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
		model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
		
		ModelPart[] parts = {model.f_102808_, model.f_102809_, model.f_102810_,
			model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_};
		for (ModelPart part : parts) {
			if (part != null) {
				// Null roots are skipped here, as they are in record.
				part.m_171322_(part.m_233566_());
			}
		}
	}
	
	/** Restores every captured field to its state at {@link #of(Model)} time. */
	public void restore() {
		// Always set for snapshots built by of, since the constructor is private.
		if (this.humanoid != null) {
			this.humanoid.f_102610_ = this.young;
			this.humanoid.f_102817_ = this.crouching;
			this.humanoid.f_102609_ = this.riding;
			this.humanoid.f_102608_ = this.attackTime;
			this.humanoid.f_102815_ = this.leftArmPose;
			this.humanoid.f_102816_ = this.rightArmPose;
		}
		// Parts are written back in the order they were recorded.
		for (int i = 0; i < this.parts.size(); i++) {
			ModelPart part = this.parts.get(i);
			float[] t = this.transforms.get(i);
			boolean[] f = this.flags.get(i);
			part.f_104200_ = t[0];
			part.f_104201_ = t[1];
			part.f_104202_ = t[2];
			part.f_104203_ = t[3];
			part.f_104204_ = t[4];
			part.f_104205_ = t[5];
			part.f_233553_ = t[6];
			part.f_233554_ = t[7];
			part.f_233555_ = t[8];
			part.f_104207_ = f[0];
			part.f_233556_ = f[1];
		}
	}
}
