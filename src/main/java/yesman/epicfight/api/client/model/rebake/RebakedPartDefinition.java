package yesman.epicfight.api.client.model.rebake;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Minimal {@link MeshPartDefinition} for rebaked meshes: a part name, its render
 * properties and an optional live transform source. Parts compare by name.
 */
public final class RebakedPartDefinition implements MeshPartDefinition {
	private final String partName;
	@Nullable
	private final Mesh.RenderProperties renderProperties;
	/** The part's live model transform source, or null for none. */
	@Nullable
	private final Supplier<OpenMatrix4f> liveTransform;

	public RebakedPartDefinition(String partName, @Nullable Mesh.RenderProperties renderProperties,
								 @Nullable Supplier<OpenMatrix4f> liveTransform) {
		this.partName = partName;
		this.renderProperties = renderProperties;
		this.liveTransform = liveTransform;
	}

	@Override
	public String partName() {
		return this.partName;
	}

	@Override
	public Mesh.RenderProperties renderProperties() {
		// May be null.
		return this.renderProperties;
	}

	@Override
	public Supplier<OpenMatrix4f> getModelPartAnimationProvider() {
		// Never returns a null supplier; with no source the supplier yields null.
		return this.liveTransform != null ? this.liveTransform : () -> null;
	}

	@Override
	public boolean equals(Object other) {
		// Matches any MeshPartDefinition with the same name, not only this class; hashCode uses
		// the name alone to agree with it.
		return other instanceof MeshPartDefinition definition && this.partName.equals(definition.partName());
	}

	@Override
	public int hashCode() {
		return this.partName.hashCode();
	}

	@Override
	public String toString() {
		return this.partName;
	}
}
