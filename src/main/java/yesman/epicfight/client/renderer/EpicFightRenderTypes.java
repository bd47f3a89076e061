package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/** Render types of the mod's own. */
public final class EpicFightRenderTypes {
	private static final Map<RenderType, RenderType> TRIANGULATED = new HashMap<>();

	private EpicFightRenderTypes() {
	}

	/**
	 * The same type drawing triangle lists: same format and state, so the same texture. One instance per
	 * type; a type already drawing triangles is its own variant.
	 */
	public static RenderType getTriangulated(RenderType renderType) {
		if (renderType.m_173186_() == VertexFormat.Mode.TRIANGLES) {
			return renderType;
		}

		return TRIANGULATED.computeIfAbsent(renderType, type -> RenderType.m_173215_("epicfight:triangulated " + type, type.m_110508_(), VertexFormat.Mode.TRIANGLES, 256, true, false,
				type instanceof RenderType.CompositeRenderType composite ? composite.f_110511_ : RenderType.CompositeState.m_110628_().m_110691_(false)));
	}
}
