package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Accumulates emitted vertices into a {@link RawMesh}.
 *
 * <p>
 * Vertices are gathered into primitives of the given size: triangle modes are filled in threes,
 * everything else in fours. Position, normal, texture coordinates and colour are kept; the light
 * value is only recorded as whether it was non-zero.
 */
public final class CapturingVertexConsumer implements VertexConsumer {
    private final RawMesh out;
    private final int primitiveSize;
    private final int[] ring = new int[4];
    private int ringCount;

    // The current, in-flight vertex.
    private double px;
    private double py;
    private double pz;
    private float nx;
    private float ny = 1F;
    private float nz;
    private float u;
    private float v;
    private float red = 1F;
    private float green = 1F;
    private float blue = 1F;
    private float alpha = 1F;
    private int light;
    private boolean hasVertex;

    CapturingVertexConsumer(RawMesh out, int primitiveSize) {
        this.out = out;
        this.primitiveSize = primitiveSize;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.px = x;
        this.py = y;
        this.pz = z;
        this.hasVertex = true;
        // Start the new vertex with default attributes.
        this.nx = 0F;
        this.ny = 0F;
        this.nz = 0F;
        this.u = 0F;
        this.v = 0F;
        this.red = 1F;
        this.green = 1F;
        this.blue = 1F;
        this.alpha = 1F;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        this.red = red / 255F;
        this.green = green / 255F;
        this.blue = blue / 255F;
        this.alpha = alpha / 255F;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // Overlay coordinates are not kept.
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        // Block light goes in the low 16 bits and sky light in the high 16. For example, u = 240
        // and v = 240 give 0x00F000F0, which is recorded as 1; only 0, 0 records 0.
        this.light = (v & 0xFFFF) << 16 | u & 0xFFFF;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.nx = x;
        this.ny = y;
        this.nz = z;
        return this;
    }

    @Override
    public void m_5752_() {
        // Ignore an end call with no new vertex since the last one.
        if (!this.hasVertex) {
            return;
        }

        this.hasVertex = false;
        // The vertex is stored first and its index remembered; the primitive is emitted once
        // primitiveSize indices are collected.
        this.ring[this.ringCount++] = this.out.addVertex((float) this.px, (float) this.py, (float) this.pz, this.nx, this.ny, this.nz, this.u, this.v, this.red, this.green, this.blue, this.alpha, this.light != 0 ? 1F : 0F);

        if (this.ringCount < this.primitiveSize) {
            return;
        }

        if (this.primitiveSize == 4) {
            this.out.addQuad(this.ring[0], this.ring[1], this.ring[2], this.ring[3]);
        } else {
            this.out.addTriangle(this.ring[0], this.ring[1], this.ring[2]);
        }

        // Consecutive primitives share no vertices; each one starts a fresh run of three or four.
        this.ringCount = 0;
    }

    @Override
    public void m_7404_(int defaultR, int defaultG, int defaultB, int defaultA) {
        // Default colours are not supported.
    }

    @Override
    public void m_141991_() {
        // Default colours are not supported.
    }

    /**
     * Hands out one capturing consumer per render type, and opens a {@link RawMesh.Group} whenever
     * the requested render type changes, so that the captured geometry keeps its structure.
     */
    public static final class Buffers implements MultiBufferSource {
        private final RawMesh out;
        private final Map<RenderType, CapturingVertexConsumer> consumers = Maps.newIdentityHashMap();

        @Nullable
        private RenderType active;
        private int groupCounter;

        public Buffers(RawMesh out) {
            this.out = out;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // This compares by identity against the last requested type only, so requesting A, B,
            // A opens three groups.
            if (renderType != this.active) {
                this.active = renderType;
                ResourceLocation texture = textureOf(renderType);
                // The counter keeps names unique when the same texture comes back, e.g.
                // "capture:untextured#0" then "capture:untextured#1".
                RawMesh.Group group = this.out.beginGroup("capture:" + (texture != null ? texture : "untextured") + "#" + this.groupCounter++);
                group.texture = texture;
                group.renderType = renderType;
            }

            // There is one consumer per render type for the life of these buffers, so a partly
            // filled primitive resumes when that type is requested again.
            return this.consumers.computeIfAbsent(renderType, rt -> new CapturingVertexConsumer(this.out, primitiveSizeOf(rt)));
        }

        public void finish() {
            this.out.finish();
        }
    }

    static int primitiveSizeOf(RenderType renderType) {
        return switch (renderType.m_173186_()) {
        case TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> 3;
        default -> 4;
        };
    }

    /** The texture a render type draws with, if it draws with a readable one. */
    @Nullable
    public static ResourceLocation textureOf(RenderType renderType) {
        // Only a composite type whose texture state is a texture shard yields a location; anything
        // else, or an empty one, gives null.
        if (renderType instanceof RenderType.CompositeRenderType composite && composite.f_110511_.f_110576_ instanceof RenderStateShard.TextureStateShard shard) {
            return shard.f_110328_.orElse(null);
        }

        return null;
    }
}
