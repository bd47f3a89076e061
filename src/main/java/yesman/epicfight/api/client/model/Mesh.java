package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** A drawable model mesh. */
public interface Mesh {
	/** Shows every part again; called before each draw. */
	void initialize();

	/** Releases the mesh; it draws nothing afterwards. */
	void destroy();

	/** How a mesh's parts are rendered: carried along with them, no property is read here. */
	final class RenderProperties {
	}

	/** Writes one finished vertex into a consumer. */
	@FunctionalInterface
	interface DrawingFunction {
		/** The entity vertex format: position, colour, uv, overlay, light, normal. */
		DrawingFunction NEW_ENTITY = (builder, x, y, z, nx, ny, nz, packedLight, r, g, b, a, u, v, overlay) ->
				builder.m_5954_(x, y, z, r, g, b, a, u, v, overlay, packedLight, nx, ny, nz);

		void draw(VertexConsumer builder, float x, float y, float z, float nx, float ny, float nz, int packedLight, float r, float g, float b, float a, float u, float v, int overlay);
	}
}
