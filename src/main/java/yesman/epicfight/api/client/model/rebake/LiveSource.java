package yesman.epicfight.api.client.model.rebake;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * A humanoid model part tracked by its canonical name, so it can be rebound from a model after capture.
 */
public final class LiveSource {
    /**
     * Only the names handled in canonicalPart ever bind to a part; any other name binds to null.
     */
    private final String canonicalName;

    /** Null until bound, or when the model has no part of that name. */
    @Nullable
    private ModelPart current;

    LiveSource(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public String canonicalName() {
        return this.canonicalName;
    }

    /** The part currently bound, or null. */
    @Nullable
    public ModelPart current() {
        return this.current;
    }

    void bind(@Nullable ModelPart part) {
        this.current = part;
    }

    /**
     * Reads the part again on each call, so binding from another model switches the tracked part.
     */
    public void bindFrom(HumanoidModel<?> model) {
        bind(canonicalPart(model, canonicalName));
    }

    /** The model's part for a canonical name, else null. */
    @Nullable
    public static ModelPart canonicalPart(HumanoidModel<?> model, String name) {
        // These names must match the part list in MeshCapture for captured sources to bind.
        return switch (name) {
            case "head" -> model.f_102808_;
            case "hat" -> model.f_102809_;
            case "body" -> model.f_102810_;
            case "right_arm" -> model.f_102811_;
            case "left_arm" -> model.f_102812_;
            case "right_leg" -> model.f_102813_;
            case "left_leg" -> model.f_102814_;
            default -> null;
        };
    }

}
