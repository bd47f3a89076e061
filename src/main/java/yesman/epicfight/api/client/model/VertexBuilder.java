package yesman.epicfight.api.client.model;

/** One triangle corner: its indices into the mesh's position, uv and normal arrays. */
public class VertexBuilder {
	public final int position;
	public final int uv;
	public final int normal;

	public VertexBuilder(int position, int uv, int normal) {
		this.position = position;
		this.uv = uv;
		this.normal = normal;
	}
}
