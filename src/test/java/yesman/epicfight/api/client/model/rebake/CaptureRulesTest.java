/*
 * Checks three capture rules on small hand-built inputs. The first is how vertices fed through
 * CapturingVertexConsumer.Buffers become named groups and triangles in a RawMesh. The second is
 * how TextureCoverage samples only the painted texels of a sheet laid over a mesh. The third is
 * how TypeProbe records the render types a drawing callback asks for. The first test needs no
 * scene, while the other two call TestScene.get() before they touch textures or the probe.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import yesman.epicfight.TestScene;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;

/** How draws are captured: primitives and groups, painted texture samples, and the render type probe. */
class CaptureRulesTest {
	/**
	 * The expected group names below are built from these texture paths, so the paths appear
	 * verbatim in strings such as capture:test:trim.png#1.
	 */
	private static final RenderType PLATES = RenderType.m_110458_(new ResourceLocation("test", "textures/top_half.png"));
	private static final RenderType TRIM = RenderType.m_110470_(new ResourceLocation("test", "trim.png"));

	/**
	 * Puts vertex i at x = i, with y alternating between 0 and 1. Colour is fixed at 0.2, 0.4,
	 * 0.6, 1.0, and the test reads back 0.4 as green. Apart from position, only the light argument
	 * differs between calls.
	 */
	private static void vertices(VertexConsumer consumer, int count, int light) {
		for (int i = 0; i < count; i++) {
			consumer.m_5954_(i, i % 2, 0.0F, 0.2F, 0.4F, 0.6F, 1.0F, 0.0F, 0.0F, 0, light, 0.0F, 0.0F, 1.0F);
		}
	}

	@Test
	void primitivesFollowTheModeAndEachTypeChangeOpensAGroup() {
		// Going by the expected counts, 8 PLATES vertices make two quads (four triangles), 6
		// triangulated TRIM vertices make two triangles, and the last 4 PLATES vertices make one
		// quad (two triangles).
		RawMesh mesh = new RawMesh();
		CapturingVertexConsumer.Buffers buffers = new CapturingVertexConsumer.Buffers(mesh);
		vertices(buffers.m_6299_(PLATES), 8, 0xF000F0);
		vertices(buffers.m_6299_(EpicFightRenderTypes.getTriangulated(TRIM)), 6, 0);
		// Returning to PLATES after TRIM opens a third group with suffix #2 instead of reusing #0,
		// so groups follow draw order, not render type identity.
		vertices(buffers.m_6299_(PLATES), 4, 0);
		// The assertions read groups only after finish, which closes the group still open.
		buffers.finish();

		assertEquals(List.of("capture:test:textures/top_half.png#0", "capture:test:trim.png#1", "capture:test:textures/top_half.png#2"), mesh.groups().stream().map(group -> group.name).toList());
		assertEquals(List.of(4, 2, 2), mesh.groups().stream().map(group -> group.triangleCount).toList(), "two quads, two triangles, one quad");
		// The first eight vertices carry light 0xF000F0, which reads back as emissive 1.0. Vertex
		// 8 is the first TRIM vertex, drawn with light 0, so it reads 0.0.
		assertEquals(1.0F, mesh.emissive(0));
		assertEquals(0.0F, mesh.emissive(8));
		// The tolerance allows one 8-bit colour step, 1/255.
		assertEquals(0.4F, mesh.green(0), 1.0F / 255.0F);
	}

	@Test
	void onlyPaintedTexelsAreSampled() {
		TestScene.get();
		RawMesh wall = new RawMesh();
		// A unit square in the z = 0 plane whose UVs equal its x and y, so texel (u, v) lands on
		// wall point (u, v).
		wall.beginGroup("wall");
		int a = wall.addVertex(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
		int b = wall.addVertex(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F);
		int c = wall.addVertex(1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		int d = wall.addVertex(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F);
		wall.addQuad(a, b, c, d);
		wall.finish();

		// A texture that cannot be read gives null, not an empty coverage.
		assertNull(TextureCoverage.of(new ResourceLocation("test", "textures/missing.png")));
		TextureCoverage coverage = TextureCoverage.of(CapturingVertexConsumer.textureOf(PLATES));
		assertNotNull(coverage);

		// Closing in finally releases the coverage even when an assertion fails.
		try {
			int[] painted = { 0 };
			coverage.forEachPaintedSample(wall, 0, 2, (x, y, z) -> {
				// Because v equals y here, painted texels in the top half of the sheet (v below
				// 0.5) must land below y = 0.5 on the wall.
				assertTrue(y < 0.5F, "the top half of the sheet maps to the lower half of the wall");
				painted[0]++;
			});
			assertTrue(painted[0] > 0);

			// Split at 0.5, the painted area is expected below the cut, near the lower half's area
			// of 0.5, with nothing above it in split[1].
			float[] split = coverage.paintedSplit(wall, 0, 2, 0.5F);
			assertEquals(0.0F, split[1]);
			assertTrue(split[0] > 0.3F && split[0] < 0.5F, "about the lower half's area: " + split[0]);
		} finally {
			coverage.close();
		}
	}

	@Test
	void theTypeProbeStopsOnceEnoughTypesAreSeen() {
		TestScene.get();
		int[] reached = { 0 };
		// With a limit of 2, the callback asks for PLATES twice and TRIM once. The result holds
		// each type once, in first-asked order. reached stays 0 because the probe stops the
		// callback once the second distinct type appears, before its last line runs.
		List<RenderType> asked = TypeProbe.askedFor(2, (poseStack, buffers) -> {
			buffers.m_6299_(PLATES);
			buffers.m_6299_(PLATES);
			buffers.m_6299_(TRIM);
			reached[0]++;
		});

		assertEquals(List.of(PLATES, TRIM), asked);
		assertEquals(0, reached[0]);
		// A callback that asks for nothing gives an empty list, while one that throws gives null,
		// so the two outcomes stay distinguishable.
		assertEquals(List.of(), TypeProbe.askedFor(2, (poseStack, buffers) -> {
		}));
		assertNull(TypeProbe.askedFor(2, (poseStack, buffers) -> {
			throw new IllegalStateException("broken layer");
		}));
	}
}
