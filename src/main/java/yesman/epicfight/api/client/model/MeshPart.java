package yesman.epicfight.api.client.model;

import java.util.List;

import javax.annotation.Nullable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A named triangle list of a mesh, three corners per triangle, that can be hidden. */
public class MeshPart {
	private final MeshPartDefinition definition;
	private final List<VertexBuilder> vertices;
	private boolean hidden;

	public MeshPart(MeshPartDefinition definition, List<VertexBuilder> vertices) {
		this.definition = definition;
		this.vertices = vertices;
	}

	public List<VertexBuilder> getVertices() {
		return this.vertices;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** The part's live model transform this frame, or null when it has none. */
	@Nullable
	public OpenMatrix4f getVanillaPartTransform() {
		return this.definition.getModelPartAnimationProvider().get();
	}
}
