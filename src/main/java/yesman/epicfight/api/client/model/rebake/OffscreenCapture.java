package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

/**
 * Lets model re-baking render into given buffers instead of the live screen.
 *
 * While a scope opened by {@link #begin(MultiBufferSource)} is active, the render buffers
 * held by the client and the level renderer are swapped for a separate scratch set, and
 * {@link #redirect()} exposes a buffer source that forwards every consumer request to the
 * scope's target while ignoring batch flushes.
 */
public final class OffscreenCapture {
    /** The active redirect while a scope is open, otherwise {@code null}. */
    @Nullable
    private static Redirect activeRedirect;

    /** Scratch render buffers swapped in while a scope is open; created lazily. */
    @Nullable
    private static RenderBuffers captureBuffers;

    private OffscreenCapture() {
    }

    /** {@code true} while a redirected scope is open. */
    public static boolean isActive() {
        return OffscreenCapture.activeRedirect != null;
    }

    /** The redirecting buffer source of the open scope, or {@code null} when idle. */
    @Nullable
    public static MultiBufferSource.BufferSource redirect() {
        return OffscreenCapture.activeRedirect;
    }

    /**
     * Opens a redirected scope that funnels consumers into {@code buffers} while the
     * live render buffers are swapped out. Returns a {@link Scope} that restores the
     * originals and the previously active redirect on {@link Scope#close()}.
     */
    public static Scope begin(MultiBufferSource buffers) {
        // Keeping the outer redirect lets scopes nest. They must be closed innermost first, or a
        // stale redirect and stale buffers are put back.
        Redirect previous = OffscreenCapture.activeRedirect;
        OffscreenCapture.activeRedirect = new Redirect(buffers);

        Minecraft minecraft = Minecraft.m_91087_();
        LevelRenderer levelRenderer = minecraft.f_91060_;

        // One scratch set is made once and shared by every scope, including nested ones.
        if (OffscreenCapture.captureBuffers == null) {
            OffscreenCapture.captureBuffers = new RenderBuffers();
        }

        AccessorRenderBuffersHolder.OfMinecraft minecraftAccessor = (AccessorRenderBuffersHolder.OfMinecraft)minecraft;
        AccessorRenderBuffersHolder.OfLevelRenderer levelAccessor = (AccessorRenderBuffersHolder.OfLevelRenderer)levelRenderer;
        // Both originals are read before the swap, so the close lambda restores what was live when
        // this scope opened.
        RenderBuffers savedMinecraftBuffers = minecraftAccessor.epicfight$getRenderBuffers();
        RenderBuffers savedLevelBuffers = levelAccessor.epicfight$getRenderBuffers();

        minecraftAccessor.epicfight$setRenderBuffers(OffscreenCapture.captureBuffers);
        levelAccessor.epicfight$setRenderBuffers(OffscreenCapture.captureBuffers);

        // Restores both holders and the outer redirect. A nested scope restores the shared scratch
        // set, which its outer scope still expects.
        return () -> {
            minecraftAccessor.epicfight$setRenderBuffers(savedMinecraftBuffers);
            levelAccessor.epicfight$setRenderBuffers(savedLevelBuffers);
            OffscreenCapture.activeRedirect = previous;
        };
    }

    /** Closeable view of an open {@link #begin(MultiBufferSource)} scope. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Buffer source that hands out the target's consumers and turns batch flushes into no-ops.
     */
    private static final class Redirect extends MultiBufferSource.BufferSource {
        /** Never written to, so one builder serves every redirect instead of one per scope. */
        private static final BufferBuilder UNUSED_BUILDER = new BufferBuilder(256);

        private final MultiBufferSource buffers;

        Redirect(MultiBufferSource buffers) {
            // A small shared builder and no fixed buffers satisfy the parent constructor.
            // Consumers are taken from the target instead.
            super(UNUSED_BUILDER, ImmutableMap.of());
            this.buffers = buffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return this.buffers.m_6299_(renderType);
        }

        /**
         * Flushing is left to whoever owns the target, so a mid-render flush cannot draw captured
         * geometry.
         */
        @Override
        public void m_109911_() {
        }

        /**
         * Per-type flushes are ignored for the same reason.
         */
        public void m_109912_(RenderType renderType) {
        }
    }
}
