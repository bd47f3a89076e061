package yesman.epicfight.api.client.model.rebake;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Captures a humanoid model's parts into a {@link RawMesh}.
 */
public final class MeshCapture {
    private MeshCapture() {
    }

    @Nullable
    public static RawMesh captureHumanoid(HumanoidModel<?> model) {
        return captureHumanoid(model, null);
    }

    @Nullable
    public static RawMesh captureHumanoid(HumanoidModel<?> model, @Nullable List<LiveSource> sources) {
        return captureHumanoid(model, sources, null);
    }

    /**
     * Captures a humanoid's visible parts, binding a {@link LiveSource} to each captured part.
     *
     * <p>When a wearer is given, each part is anchored at the pose of the wearer's part of the same name.</p>
     *
     * @return the captured mesh, or null when no part has geometry or nothing was captured
     */
    @Nullable
    public static RawMesh captureHumanoid(HumanoidModel<?> model, @Nullable List<LiveSource> sources,
            @Nullable HumanoidModel<?> wearer) {
        // This order fixes the order of the captured groups and of the added sources.
        NamedPart[] parts = {
                new NamedPart("head", model.f_102808_),
                new NamedPart("hat", model.f_102809_),
                new NamedPart("body", model.f_102810_),
                new NamedPart("right_arm", model.f_102811_),
                new NamedPart("left_arm", model.f_102812_),
                new NamedPart("right_leg", model.f_102813_),
                new NamedPart("left_leg", model.f_102814_)};

        // Hidden parts count here too, so a model whose geometry is all hidden passes and returns
        // null at the end.
        boolean anyGeometry = false;

        for (NamedPart part : parts) {
            if (part.part() != null && VanillaPartCapture.hasGeometry(part.part())) {
                anyGeometry = true;
                break;
            }
        }

        if (!anyGeometry) {
            return null;
        }

        RawMesh mesh = new RawMesh();

        for (NamedPart part : parts) {
            // Only visible parts are captured.
            if (part.part() != null && part.part().f_104207_) {
                // A new source for each captured part, bound to this model's part of the same
                // name.
                LiveSource source = new LiveSource(part.name());
                source.bindFrom(model);

                if (sources != null) {
                    sources.add(source);
                }

                // The group path is "/" plus the canonical name, which the name-based region
                // lookup reads.
                VanillaPartCapture.capture(mesh, part.part(), "/" + part.name(), 0, source,
                        anchorOn(wearer, part.name()));
            }
        }

        mesh.finish();
        // finish() runs before the emptiness check, which decides between the mesh and null.
        return mesh.isEmpty() ? null : mesh;
    }

    /** The pose of the wearer's part of that name, or null when there is no wearer or no such part. */
    @Nullable
    private static PartPose anchorOn(@Nullable HumanoidModel<?> wearer, String name) {
        if (wearer == null) {
            return null;
        }

        ModelPart part = switch (name) {
            case "head" -> wearer.f_102808_;
            case "hat" -> wearer.f_102809_;
            case "body" -> wearer.f_102810_;
            case "right_arm" -> wearer.f_102811_;
            case "left_arm" -> wearer.f_102812_;
            case "right_leg" -> wearer.f_102813_;
            case "left_leg" -> wearer.f_102814_;
            default -> null;
        };

        // A wearer without this part gives a null anchor, the same as having no wearer.
        return part == null ? null : part.m_233566_();
    }

    private record NamedPart(String name, ModelPart part) {
    }
}
