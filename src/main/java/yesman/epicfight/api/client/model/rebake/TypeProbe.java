package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Records the distinct render types a {@link LayerAttachment} asks for while rendering at rest. All
 * vertices are discarded, and rendering is stopped once the wanted number of types is known.
 */
public final class TypeProbe implements MultiBufferSource
{
    private final List<RenderType> asked = Lists.newArrayList();
    
    private final int wanted;
    
    private TypeProbe(int wanted)
    {
        this.wanted = wanted;
    }
    
    /**
     * The render types, in the order they are first asked for, or {@code null} if rendering failed.
     */
    @Nullable
    public static List<RenderType> askedFor(int wanted, LayerAttachment.AtRest render)
    {
        // A wanted count below 1 is raised to 1, so the first request ends the probe.
        TypeProbe probe = new TypeProbe(Math.max(1, wanted));
        
        // try-with-resources closes the scope before either catch runs, so it ends on every path.
        try (OffscreenCapture.Scope scope = OffscreenCapture.begin(probe))
        {
            render.render(new PoseStack(), probe);
        }
        catch (Enough enough)
        {
            /*
             * Deliberately empty. Reaching the wanted count ends the probe early.
             */
        }
        catch (Throwable throwable)
        {
            // Any other failure, errors included, yields null and drops the types already seen.
            return null;
        }
        // If rendering finishes early, fewer than wanted types are returned.
        return probe.asked;
    }
    
    @Override
    public VertexConsumer m_6299_(RenderType renderType)
    {
        // Repeated requests are not added again, so the list keeps first-request order.
        if (!this.asked.contains(renderType))
        {
            this.asked.add(renderType);
        }
        // Checked after adding, so the type that reaches the count is recorded before the throw.
        if (this.asked.size() >= this.wanted)
        {
            throw ENOUGH;
        }
        return Discard.INSTANCE;
    }
    
    
    /**
     * Thrown to stop rendering once enough render types are known. Shared and without a stack trace.
     */
    private static final class Enough extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        
        Enough()
        {
            // No suppression and no stack trace, so the single shared instance is cheap to throw
            // and holds no per-call state.
            super(null, null, false, false);
        }
    }
    
    private static final Enough ENOUGH = new Enough();
    
    
    /**
     * Every method returns this or does nothing, so chained vertex calls succeed and nothing is
     * stored.
     */
    private static final class Discard implements VertexConsumer
    {
        static final Discard INSTANCE = new Discard();
        
        @Override
        public VertexConsumer m_5483_(double x, double y, double z)
        {
            return this;
        }
        
        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha)
        {
            return this;
        }
        
        @Override
        public VertexConsumer m_7421_(float u, float v)
        {
            return this;
        }
        
        public VertexConsumer m_7122_(int u, int v)
        {
            return this;
        }
        
        public VertexConsumer m_7120_(int u, int v)
        {
            return this;
        }
        
        @Override
        public VertexConsumer m_5601_(float x, float y, float z)
        {
            return this;
        }
        
        @Override
        public void m_5752_()
        {
        }
        
        public void m_7404_(int red, int green, int blue, int alpha)
        {
        }
        
        public void m_141991_()
        {
        }
    }
}
