/*
 * Drives WornRebaker's static methods, whose remembered failures, miss counts and baked results
 * carry from call to call, which is why some tests call clear first. Keys append a tint. Failures
 * are remembered by kind: one kind expires and the other lasts until clear. typesNow keeps giving
 * the baked render types through two probes that draw nothing and gives null on the third. bake is
 * expected to take in a piece that follows no model part, and to notice a changed shape after a
 * wait, giving null once and then a fresh bake.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import yesman.epicfight.TestScene;
import yesman.epicfight.example.RebakeExample;

/** WornRebaker's keys, miss counting, retry memory and shape re-check. */
class WornRebakerRulesTest {
	/** A forearm pad whose box can be swapped for another. */
	static final class ReshapedPad extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
		/**
		 * The cube list is mutable so aShapeThatChangesIsBakedAgain can swap in a deeper box and
		 * change the drawn shape.
		 */
		final ModelPart pad = new ModelPart(new ArrayList<>(List.of(cube(1))), new HashMap<>());

		ReshapedPad(RebakeExample.Scene scene) {
			super(scene.wideSetup.renderer);
		}

		static ModelPart.Cube cube(int depth) {
			// A box one pixel wide and four high, of the given depth, placed from (-3.5, 5, -1) on
			// a 16 by 16 texture.
			return new ModelPart.Cube(0, 0, -3.5F, 5.0F, -1.0F, 1, 4, depth, 0.0F, false, 16.0F, 16.0F);
		}

		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			// Copying the right arm's transform makes the pad move with that arm; each draw uses
			// one fixed test texture.
			this.pad.m_104315_(this.m_117386_().f_102811_);
			this.pad.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(new ResourceLocation("test", "pad.png"))), light, OverlayTexture.f_118083_);
		}
	}

	private static LayerAttachment.AtRest drawing(RebakeExample.Scene scene, RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> layer) {
		// Draws the layer for the wide player with light 0 and every animation input 0, so each
		// call draws the same thing.
		return (poseStack, buffers) -> layer.m_6494_(poseStack, buffers, 0, scene.wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	@Test
	void keysTakeANonZeroTintAndFailuresAreRememberedByKind() {
		assertEquals("base", WornRebaker.keyed("base", 0));
		// A tint of 0 leaves the key bare; any other tint is added after a slash as six lowercase
		// hex digits.
		assertEquals("base/ff0000", WornRebaker.keyed("base", 0xFF0000));

		WornRebaker.clear();
		WornRebaker.remember("drew nothing", true, 1000L);
		WornRebaker.remember("broke", false, 1000L);
		// The kind marked true is skipped for under 500 time units: 1499 is still inside that
		// window and 1500 is past it.
		assertTrue(WornRebaker.skipFor("drew nothing", 1499L));
		assertFalse(WornRebaker.skipFor("drew nothing", 1500L));
		// The kind marked false stays skipped however late the time, until clear forgets it.
		assertTrue(WornRebaker.skipFor("broke", Long.MAX_VALUE));
		WornRebaker.clear();
		assertFalse(WornRebaker.skipFor("broke", Long.MAX_VALUE));
	}

	@Test
	void typesNowCountsProbesThatSeeNothing() {
		RebakeExample.Scene scene = TestScene.get();
		LayerAttachment.AtRest pad = drawing(scene, scene.wideSetup.pad);
		List<WornRebaker.Baked> baked = WornRebaker.bake("pad", scene.wide, scene.armature, pad);
		assertNotNull(baked);
		List<RenderType> bakedTypes = baked.stream().map(WornRebaker.Baked::renderType).toList();
		LayerAttachment.AtRest silent = (poseStack, buffers) -> {
		};

		// The first and second probes that see nothing still return the baked types.
		assertEquals(bakedTypes, WornRebaker.typesNow("pad", baked, silent));
		assertEquals(bakedTypes, WornRebaker.typesNow("pad", baked, silent));
		assertNull(WornRebaker.typesNow("pad", baked, silent), "the third miss, and nothing drawn when left alone");
		assertNull(WornRebaker.typesNow("pad", baked, silent));
		// A probe that draws again brings back the types and starts the miss count over, as the
		// next line shows.
		assertEquals(bakedTypes, WornRebaker.typesNow("pad", baked, pad));
		assertEquals(bakedTypes, WornRebaker.typesNow("pad", baked, silent), "an answer resets the count");

		int[] calls = { 0 };
		LayerAttachment.AtRest shy = (poseStack, buffers) -> {
			// shy draws nothing on its first three calls and draws the pad from the fourth on.
			if (++calls[0] > 3) {
				pad.render(poseStack, buffers);
			}
		};

		for (int miss = 1; miss <= 3; miss++) {
			assertEquals(bakedTypes, WornRebaker.typesNow("shy", baked, shy));
		}

		// Three probes plus one extra draw on the third miss make four calls, and that extra draw
		// is the one that answers.
		assertEquals(4, calls[0], "the third miss draws it left alone once");
		// Straight after that answer, typesNow must return the types without calling the renderer
		// at all.
		assertEquals(bakedTypes, WornRebaker.typesNow("shy", baked, (poseStack, buffers) -> {
			throw new AssertionError("not asked again");
		}));
	}

	@Test
	void aPieceNoPartMovesIsStillBaked() {
		RebakeExample.Scene scene = TestScene.get();
		LayerAttachment.AtRest pad = drawing(scene, scene.wideSetup.pad);
		// The loose cube is drawn at the pose the stack already holds, not through any model
		// part's transform.
		ModelPart loose = new ModelPart(new ArrayList<>(List.of(ReshapedPad.cube(1))), new HashMap<>());
		LayerAttachment.AtRest withLoose = (poseStack, buffers) -> {
			pad.render(poseStack, buffers);
			loose.m_104301_(poseStack, buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("test", "pad.png"))), 0, OverlayTexture.f_118083_);
		};

		assertNotNull(WornRebaker.bake("loose", scene.wide, scene.armature, withLoose));
	}

	@Test
	void aShapeThatChangesIsBakedAgain() throws InterruptedException {
		RebakeExample.Scene scene = TestScene.get();
		ReshapedPad layer = new ReshapedPad(scene);
		LayerAttachment.AtRest render = drawing(scene, layer);
		List<WornRebaker.Baked> first = WornRebaker.bake("reshaped", scene.wide, scene.armature, render);
		assertNotNull(first);

		// Each 2.1-second wait comes before a bake call that the test expects to look at the drawn
		// shape again.
		Thread.sleep(2100L);
		assertSame(first, WornRebaker.bake("reshaped", scene.wide, scene.armature, render), "the look taken after baking is the baseline");
		// Swapping in a depth-2 cube changes the geometry the layer draws, while the part's pose
		// stays the same.
		layer.pad.f_104212_.set(0, ReshapedPad.cube(2));
		Thread.sleep(2100L);
		assertNull(WornRebaker.bake("reshaped", scene.wide, scene.armature, render), "the change is seen");
		// After the null that reports the change, the next bake builds a new result instead of
		// returning the first list.
		List<WornRebaker.Baked> second = WornRebaker.bake("reshaped", scene.wide, scene.armature, render);
		assertNotNull(second);
		assertNotSame(first, second);
	}
}
