package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.VertexBuilder;

/**
 * Assembles a {@link RebakedMesh} out of captured geometry and a solved skin.
 *
 * <p>The skin weights hold up to four influences per vertex; this class packs them and the geometry into the
 * flat arrays the mesh is built from.</p>
 */
public final class MeshAssembler {
    private MeshAssembler() {
    }

    /**
     * @param renderProperties passed on to the mesh; may be {@code null}
     */
    public static RebakedMesh assemble(RawMesh mesh, SkinWeights weights, String provenance, @Nullable Mesh.RenderProperties renderProperties) {
        // Positions, normals, uvs and skin slots are all indexed by the same vertex number.
        int vertexCount = mesh.vertexCount();

        Float[] positions = box(mesh.positionArray());
        Float[] normals = box(mesh.normalArray());
        Float[] uvs = box(mesh.uvArray());

        FloatArrayList weightPool = new FloatArrayList();
        IntArrayList influences = new IntArrayList();
        Integer[] counts = new Integer[vertexCount];

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            // At most four influences; slots past count are skipped.
            int count = weights.counts[vertex];
            counts[vertex] = count;

            // Four weight slots per vertex, so vertex 3 reads slots 12 to 15.
            int base = vertex * TemplateRig.MAX_INFLUENCES;

            // Each influence is a joint id followed by the index of its weight in the pool.
            for (int i = 0; i < count; i++) {
                influences.add(weights.jointIds[base + i]);
                weightPool.add(weights.weights[base + i]);
                // Stores the index of the weight just added. For example, with five weights
                // already pooled, a vertex with two influences appends jointA, 5, jointB, 6.
                influences.add(weightPool.size() - 1);
            }
        }

        Map<String, Number[]> arrayMap = Maps.newHashMap();
        arrayMap.put("positions", positions);
        arrayMap.put("normals", normals);
        arrayMap.put("uvs", uvs);
        arrayMap.put("weights", box(weightPool.toFloatArray()));
        // Each vcounts entry gives how many joint/weight pairs that vertex takes from vindices, in
        // vertex order.
        arrayMap.put("vcounts", counts);
        arrayMap.put("vindices", box(influences.toIntArray()));

        Map<MeshPartDefinition, List<VertexBuilder>> partBuilders = Maps.newLinkedHashMap();
        Map<String, JointNames.Region> regions = Maps.newHashMap();
        Map<String, ResourceLocation> textures = Maps.newLinkedHashMap();
        Map<String, RenderType> renderTypes = Maps.newLinkedHashMap();
        Set<String> usedNames = Sets.newHashSet();

        for (RawMesh.Group group : mesh.groups()) {
            // An empty group yields no part and uses up no name.
            if (group.isEmpty()) {
                continue;
            }

            String name = uniqueName(group.name, usedNames);

            List<VertexBuilder> builders = Lists.newArrayListWithCapacity(group.triangleCount * 3);

            for (int t = group.firstTriangle; t < group.firstTriangle + group.triangleCount; t++) {
                for (int corner = 0; corner < 3; corner++) {
                    int vertex = mesh.triangleVertex(t, corner);
                    // Positions, uvs and normals share one index per vertex, so all three indices
                    // are the vertex itself.
                    builders.add(new VertexBuilder(vertex, vertex, vertex));
                }
            }

            partBuilders.put(new RebakedPartDefinition(name, null, group.liveTransform), builders);
            // The region comes from the group's own name, not the possibly suffixed part name.
            regions.put(name, JointNames.regionOf(group.name));

            if (group.texture != null) {
                textures.put(name, group.texture);
            }

            if (group.renderType != null) {
                renderTypes.put(name, group.renderType);
            }
        }

        RebakedMesh result = new RebakedMesh(arrayMap, partBuilders, null, renderProperties);

        // Tints are attached only when some vertex is tinted.
        if (mesh.anyTinted()) {
            result.setVertexTints(mesh.colourArray());
        }

        regions.forEach(result::putRegion);
        textures.forEach(result::putTexture);
        renderTypes.forEach(result::putRenderType);
        result.setProvenance(provenance);

        return result;
    }

    /**
     * Group names may repeat. Parts are keyed by name, so a repeated name gets a numeric suffix rather than
     * overwriting an earlier part.
     */
    private static String uniqueName(String base, Set<String> used) {
        // Repeats become base#2, base#3 and so on. For example, three groups named "arm" give
        // "arm", "arm#2", "arm#3".
        if (used.add(base)) {
            return base;
        }

        int suffix = 2;

        while (true) {
            String candidate = base + "#" + suffix;

            if (used.add(candidate)) {
                return candidate;
            }

            suffix++;
        }
    }

    private static Float[] box(float[] values) {
        Float[] boxed = new Float[values.length];

        for (int i = 0; i < values.length; i++) {
            boxed[i] = Float.valueOf(values[i]);
        }

        return boxed;
    }

    private static Integer[] box(int[] values) {
        Integer[] boxed = new Integer[values.length];

        for (int i = 0; i < values.length; i++) {
            boxed[i] = Integer.valueOf(values[i]);
        }

        return boxed;
    }
}
