/*
 * Holds two Mixin accessor interfaces; casting a LevelRenderer or Minecraft instance to the
 * matching one reads or replaces its renderBuffers field.
 */
package yesman.epicfight.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write {@code LevelRenderer.renderBuffers} and {@code Minecraft.renderBuffers}.
 */
public final class AccessorRenderBuffersHolder {
    /**
     * Private constructor: only the nested interfaces are meant to be used.
     */
    private AccessorRenderBuffersHolder() {}

    @Mixin(LevelRenderer.class)
    public interface OfLevelRenderer {
        @Accessor("renderBuffers")
        RenderBuffers epicfight$getRenderBuffers();

        @Mutable
        @Accessor("renderBuffers")
        void epicfight$setRenderBuffers(RenderBuffers value);
    }

    @Mixin(Minecraft.class)
    public interface OfMinecraft {
        @Accessor("renderBuffers")
        RenderBuffers epicfight$getRenderBuffers();

        @Mutable
        @Accessor("renderBuffers")
        void epicfight$setRenderBuffers(RenderBuffers value);
    }
}
