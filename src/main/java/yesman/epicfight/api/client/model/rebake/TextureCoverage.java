package yesman.epicfight.api.client.model.rebake;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.main.EpicFightMod;

/**
 * Answers which parts of a model's textures are painted, i.e. have non-zero alpha.
 * <p>
 * Several textures may be given; a point counts as painted when any of them paints it.
 */
public final class TextureCoverage
{
    /**
     * Samples lie on a barycentric grid with i, j >= 1 and i + j < 8, giving 21 points per
     * triangle. Every weight is at least 1/8, so no point falls on an edge or corner.
     */
    private static final int SAMPLES = 8;
    
    private final List<NativeImage> images;
    
    private TextureCoverage(List<NativeImage> images)
    {
        this.images = images;
    }
    
    /**
     * A single source, or {@code null} if it could not be read.
     */
    @Nullable
    public static TextureCoverage of(@Nullable ResourceLocation texture)
    {
        return of(texture == null ? List.of() : List.of(texture));
    }
    
    /**
     * The union of several sources, or {@code null} if none of them could be read or none was given.
     */
    @Nullable
    public static TextureCoverage of(Collection<ResourceLocation> textures)
    {
        // With no textures, or when this call yields null, nothing is read and no coverage is
        // built.
        if (textures.isEmpty() || Minecraft.m_91087_().m_91098_() == null)
        {
            return null;
        }
        
        List<NativeImage> images = new ArrayList<> ();
        
        for (ResourceLocation texture : textures)
        {
            // Null entries are skipped, so a collection holding only nulls also yields null.
            if (texture == null)
            {
                continue;
            }
            
            try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(texture))
            {
                images.add(NativeImage.m_85058_(stream));
            }
            catch (Exception exception)
            {
                // An unreadable texture is logged at debug level and left out; the others still
                // count.
                EpicFightMod.LOGGER.debug("Could not read {}: {}", texture, exception.toString());
            }
        }
        // The returned object owns the images until close() is called.
        return images.isEmpty() ? null : new TextureCoverage(images);
    }
    
    /**
     * The painted area of a piece, split into the part below and the part above {@code boundary} along
     * the model up axis. Cap triangles are left out.
     */
    public float[] paintedSplit(RawMesh mesh, int firstTriangle, int triangleCount, float boundary)
    {
        float below = 0.0F;
        float above = 0.0F;
        
        for (int triangle = firstTriangle; triangle < firstTriangle + triangleCount; triangle++)
        {
            int a = mesh.triangleVertex(triangle, 0);
            int b = mesh.triangleVertex(triangle, 1);
            int c = mesh.triangleVertex(triangle, 2);
            
            // Caps add nothing to either side.
            if (isCap(mesh, a, b, c))
            {
                continue;
            }
            
            float area = areaOf(mesh, a, b, c);
            int samples = 0;
            int paintedBelow = 0;
            int paintedAbove = 0;
            
            for (int i = 1; i < SAMPLES; i++)
            {
                for (int j = 1; i + j < SAMPLES; j++)
                {
                    float wa = i / (float) SAMPLES;
                    float wb = j / (float) SAMPLES;
                    float wc = 1.0F - wa - wb;
                    
                    samples++;
                    
                    if (painted(mesh.u(a) * wa + mesh.u(b) * wb + mesh.u(c) * wc, mesh.v(a) * wa + mesh.v(b) * wb + mesh.v(c) * wc))
                    {
                        // A sample exactly on the boundary counts as above.
                        float y = mesh.py(a) * wa + mesh.py(b) * wb + mesh.py(c) * wc;
                        
                        if (y < boundary)
                        {
                            paintedBelow++;
                        }
                        else
                        {
                            paintedAbove++;
                        }
                    }
                }
            }
            // Only false when SAMPLES is 2 or less, which leaves the grid empty.
            if (samples > 0)
            {
                // Area is weighted by the fraction of painted samples. Example: area 2.0 with 7 of
                // 21 samples painted below adds about 0.667 to below.
                below += area * paintedBelow / samples;
                above += area * paintedAbove / samples;
            }
        }
        return new float[] {below, above};
    }
    
    /**
     * Model space area of a triangle.
     */
    private float areaOf(RawMesh mesh, int a, int b, int c)
    {
        float ux = mesh.px(b) - mesh.px(a), uy = mesh.py(b) - mesh.py(a), uz = mesh.pz(b) - mesh.pz(a);
        float vx = mesh.px(c) - mesh.px(a), vy = mesh.py(c) - mesh.py(a), vz = mesh.pz(c) - mesh.pz(a);
        float cx = uy * vz - uz * vy;
        float cy = uz * vx - ux * vz;
        float cz = ux * vy - uy * vx;
        
        return 0.5F * (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }
    
    /**
     * Whether the normal points mostly along the up axis, i.e. the piece is a top or bottom cap.
     * Skipping these keeps the split to the side walls.
     */
    private boolean isCap(RawMesh mesh, int a, int b, int c)
    {
        float ux = mesh.px(b) - mesh.px(a), uy = mesh.py(b) - mesh.py(a), uz = mesh.pz(b) - mesh.pz(a);
        float vx = mesh.px(c) - mesh.px(a), vy = mesh.py(c) - mesh.py(a), vz = mesh.pz(c) - mesh.pz(a);
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        
        // The y component must strictly exceed both others; ties count as side walls. Only
        // magnitudes are compared, so the winding and length of the cross product do not matter.
        return Math.abs(ny) > Math.abs(nx) && Math.abs(ny) > Math.abs(nz);
    }
    
    /**
     * Model space position of a painted sample.
     */
    public interface PaintedSample
    {
        void at(float x, float y, float z);
    }
    
    /**
     * Calls {@code consumer} with the position of each painted sample on the given piece.
     */
    public void forEachPaintedSample(RawMesh mesh, int firstTriangle, int triangleCount, PaintedSample consumer)
    {
        for (int triangle = firstTriangle; triangle < firstTriangle + triangleCount; triangle++)
        {
            int a = mesh.triangleVertex(triangle, 0);
            int b = mesh.triangleVertex(triangle, 1);
            int c = mesh.triangleVertex(triangle, 2);
            
            for (int i = 1; i < SAMPLES; i++)
            {
                for (int j = 1; i + j < SAMPLES; j++)
                {
                    float wa = i / (float) SAMPLES;
                    float wb = j / (float) SAMPLES;
                    float wc = 1.0F - wa - wb;
                    
                    if (painted(mesh.u(a) * wa + mesh.u(b) * wb + mesh.u(c) * wc, mesh.v(a) * wa + mesh.v(b) * wb + mesh.v(c) * wc))
                    {
                        consumer.at(mesh.px(a) * wa + mesh.px(b) * wb + mesh.px(c) * wc, mesh.py(a) * wa + mesh.py(b) * wb + mesh.py(c) * wc, mesh.pz(a) * wa + mesh.pz(b) * wb + mesh.pz(c) * wc);
                    }
                }
            }
        }
    }
    
    /**
     * A pixel is painted when any source has a non-zero alpha there.
     */
    private boolean painted(float u, float v)
    {
        for (NativeImage image : this.images)
        {
            // There is no wrapping. Coordinates outside 0 to 1 land off the image and are not
            // painted by that source. Example: u 1.0 on a 64 wide image gives x 64, which is out
            // of range.
            int x = (int) Math.floor(u * image.m_84982_());
            int y = (int) Math.floor(v * image.m_85084_());
            
            if (x >= 0 && y >= 0 && x < image.m_84982_() && y < image.m_85084_())
            {
                // Any non-zero top byte counts, so even a nearly transparent pixel paints.
                if ((image.m_84985_(x, y) >>> 24) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Releases every image. painted() and the sampling methods must not be used afterwards.
     */
    public void close()
    {
        this.images.forEach(NativeImage::close);
    }
}
