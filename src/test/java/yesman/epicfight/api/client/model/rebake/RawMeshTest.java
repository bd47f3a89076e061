/*
 * Builds small RawMesh inputs from flat quads and checks splitting into connected pieces,
 * selecting groups by name, regrouping, tessellation and the repair of zero normals.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Splitting, selecting, regrouping, tessellating and normal repair. */
class RawMeshTest {
	/** A unit-sized quad in the x-y plane at the given offset, with a zero normal when {@code broken}. */
	private static void quad(RawMesh mesh, float x, float size, boolean broken) {
		// A broken quad gets the normal (0, 0, 0), which repairNormals must turn into a unit
		// normal along z.
		float n = broken ? 0.0F : 1.0F;
		int a = mesh.addVertex(x, 0.0F, 0.0F, 0.0F, 0.0F, n, 0.0F, 0.0F);
		int b = mesh.addVertex(x + size, 0.0F, 0.0F, 0.0F, 0.0F, n, 1.0F, 0.0F);
		int c = mesh.addVertex(x + size, size, 0.0F, 0.0F, 0.0F, n, 1.0F, 1.0F);
		int d = mesh.addVertex(x, size, 0.0F, 0.0F, 0.0F, n, 0.0F, 1.0F);
		mesh.addQuad(a, b, c, d);
	}

	/**
	 * Two separate quads in plates, at x = 0 and x = 2, and one in trim at x = 4. Each quad adds
	 * four vertices, so plates holds vertices 0 to 7.
	 */
	private static RawMesh twoPieces() {
		RawMesh mesh = new RawMesh();
		mesh.beginGroup("plates").texture = new ResourceLocation("test", "plates.png");
		quad(mesh, 0.0F, 0.5F, false);
		quad(mesh, 2.0F, 0.5F, false);
		mesh.beginGroup("trim");
		quad(mesh, 4.0F, 0.5F, false);
		mesh.finish();
		return mesh;
	}

	@Test
	void piecesSplitByConnectionAndGroupsAreSelectedByName() {
		// Splitting gives three groups, named after their source group with a piece suffix and
		// keeping its texture.
		RawMesh split = twoPieces().splitConnectedPieces();
		assertEquals(3, split.groups().size());
		assertTrue(split.groups().get(0).name.startsWith("plates/piece"));
		assertEquals(new ResourceLocation("test", "plates.png"), split.groups().get(1).texture);

		RawMesh plates = twoPieces().selectGroups(name -> name.equals("plates"));
		assertEquals(List.of("plates"), plates.groups().stream().map(group -> group.name).toList());
		assertEquals(4, plates.triangleCount());

		// The callback names triangles whose first corner is below 4, the first quad, as first,
		// and null leaves the others in their old groups. The new group comes before the old ones.
		RawMesh regrouped = twoPieces().regrouped((group, a, b, c, d) -> a < 4 ? "first" : null);
		assertEquals(List.of("first", "plates", "trim"), regrouped.groups().stream().map(group -> group.name).toList());
	}

	@Test
	void quadsAreTessellatedEvenlyAndBrokenNormalsRepaired() {
		RawMesh mesh = new RawMesh();
		mesh.beginGroup("plate");
		quad(mesh, 0.0F, 0.5F, true);
		mesh.finish();

		// A 0.5-sized quad cut at 0.125 gives 4 by 4 cells of two triangles each, 32 in all. A
		// step of 0 leaves the original two triangles.
		RawMesh fine = mesh.tessellate(new float[] { 0.125F }, 12);
		assertEquals(32, fine.triangleCount(), "four by four quads");
		assertEquals(2, mesh.tessellate(new float[] { 0.0F }, 12).triangleCount());

		mesh.repairNormals();

		for (int v = 0; v < mesh.vertexCount(); v++) {
			assertEquals(1.0F, Math.abs(mesh.nz(v)), 1.0e-6F);
		}
	}
}
