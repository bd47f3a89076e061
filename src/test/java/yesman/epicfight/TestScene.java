package yesman.epicfight;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import yesman.epicfight.api.client.model.rebake.ArmorRebaker;
import yesman.epicfight.api.client.model.rebake.CapturingVertexConsumer;
import yesman.epicfight.api.client.model.rebake.LayerAttachment;
import yesman.epicfight.api.client.model.rebake.ModelRebaker;
import yesman.epicfight.api.client.model.rebake.RawMesh;
import yesman.epicfight.api.client.model.rebake.RebakedMesh;
import yesman.epicfight.api.client.model.rebake.VanillaPoseSync;
import yesman.epicfight.api.client.model.rebake.WornRebaker;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.example.RebakeExample;

/** The start's scene, set up once per run, with every bake cache emptied for each test. */
public final class TestScene {
	private static RebakeExample.Scene scene;

	private TestScene() {
	}

	public static synchronized RebakeExample.Scene get() {
		if (scene == null) {
			scene = new RebakeExample.Scene();
		}

		ArmorRebaker.clear();
		WornRebaker.clear();
		LayerAttachment.clear();
		ModelRebaker.clear();
		return scene;
	}

	/** What the mesh draws with the armature in the given pose. */
	public static RawMesh draw(RebakedMesh mesh, RenderType type, Armature armature, OpenMatrix4f[] poses) {
		RawMesh out = new RawMesh();
		CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(out);
		mesh.draw(new PoseStack(), buffers, type, 0, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, armature, poses);
		buffers.finish();
		return out;
	}

	/** What a layer draws in part space. */
	public static RawMesh capture(LayerAttachment.AtRest render) throws Exception {
		RawMesh out = new RawMesh();
		CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(out);
		PoseStack poseStack = new PoseStack();
		VanillaPoseSync.pushPartSpace(poseStack);
		render.render(poseStack, buffers);
		buffers.finish();
		return out;
	}

	/** How many vertices lie more than {@code distance} apart in two draws of the same mesh. */
	public static int moved(RawMesh first, RawMesh second, float distance) {
		int moved = 0;

		for (int v = 0; v < Math.min(first.vertexCount(), second.vertexCount()); v++) {
			float dx = first.px(v) - second.px(v);
			float dy = first.py(v) - second.py(v);
			float dz = first.pz(v) - second.pz(v);

			if (dx * dx + dy * dy + dz * dz > distance * distance) {
				moved++;
			}
		}

		return moved;
	}
}
