package yesman.epicfight.api.client.model;

import java.util.function.Supplier;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Names a mesh part; parts are told apart by name. */
public interface MeshPartDefinition {
	String partName();

	Mesh.RenderProperties renderProperties();

	/** Supplies the part's live model transform, applied first in skinning; the supplier may yield null. */
	Supplier<OpenMatrix4f> getModelPartAnimationProvider();
}
