/** Stand-in for Blaze3D's com.mojang.blaze3d.platform.NativeImage: only the members Elaris uses. */
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * RGBA pixels in a direct buffer, 4 bytes a pixel in the order R, G, B, A. As an int (get/set
 * RGBA) a pixel reads 0xAABBGGRR.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    /** The buffer always starts zeroed, whatever the third argument says. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return allocated().getInt(offset(x, y));
    }

    public void m_84988_(int x, int y, int abgr) {
        allocated().putInt(offset(x, y), abgr);
    }

    public void m_84997_(int x, int y, int width, int height, int abgr) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) m_84988_(column, row, abgr);
        }
    }

    private int offset(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return (x + y * width) * 4;
    }

    private ByteBuffer allocated() {
        ByteBuffer buffer = pixels;
        if (buffer == null) throw new IllegalStateException("Image is not allocated.");
        return buffer;
    }

    /** Uploads the whole image to the bound 2D texture at (x, y) of the given mip level. */
    public void m_85040_(int level, int x, int y, boolean autoClose) {
        m_85013_(level, x, y, 0, 0, width, height, false, false, false, autoClose);
    }

    /**
     * Uploads a width x height region starting at (skipPixels, skipRows) of this image to the bound
     * 2D texture at (xOffset, yOffset). Filter and wrap parameters change only when blur or clamp is
     * set. The unpack state is restored afterwards.
     */
    public void m_85013_(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int width, int height,
                         boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        // Off the render thread this assertion throws, whereas Blaze3D queues the upload as a
        // render call.
        RenderSystem.assertOnRenderThreadOrInit();
        ByteBuffer buffer = allocated();
        // With blur or clamp false, Blaze3D still sets nearest filtering and GL_REPEAT wrapping.
        // This stub leaves the texture's current filter and wrap parameters as they are.
        if (blur) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        }
        if (clamp) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        int[] names = {GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS, GL11.GL_UNPACK_ALIGNMENT};
        int[] values = {this.width, skipPixels, skipRows, 4};
        int[] previous = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            previous[i] = GL11.glGetInteger(names[i]);
            GL11.glPixelStorei(names[i], values[i]);
        }
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, xOffset, yOffset, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        for (int i = 0; i < names.length; i++) GL11.glPixelStorei(names[i], previous[i]);
        if (autoClose) close();
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        return m_85048_(Format.RGBA, stream);
    }

    /** Decodes an image (PNG) with javax.imageio; sample values are taken as stored, without colour conversion. */
    public static NativeImage m_85048_(Format format, InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Could not decode image: unsupported format");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        ColorModel model = decoded.getColorModel();
        Raster raster = decoded.getRaster();
        int bands = raster.getNumBands();
        boolean raw = !(model instanceof IndexColorModel) && bands >= 1 && bands <= 4;
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int r, g, b, a;
                if (raw) {
                    int first = sample(raster, model, x, y, 0);
                    r = first;
                    g = bands >= 3 ? sample(raster, model, x, y, 1) : first;
                    b = bands >= 3 ? sample(raster, model, x, y, 2) : first;
                    a = bands == 2 ? sample(raster, model, x, y, 1) : bands == 4 ? sample(raster, model, x, y, 3) : 255;
                } else {
                    int argb = decoded.getRGB(x, y);
                    a = argb >>> 24;
                    r = argb >> 16 & 0xFF;
                    g = argb >> 8 & 0xFF;
                    b = argb & 0xFF;
                }
                image.m_84988_(x, y, a << 24 | b << 16 | g << 8 | r);
            }
        }
        return image;
    }

    private static int sample(Raster raster, ColorModel model, int x, int y, int band) {
        int bits = model.getComponentSize(band);
        int value = raster.getSample(x, y, band);
        if (bits == 8) return value;
        if (bits > 8) return value >>> (bits - 8);
        return value * 255 / ((1 << bits) - 1);
    }

    /** Writes the image as an RGBA PNG. */
    public void m_85056_(File file) throws IOException {
        BufferedImage encoded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = m_84985_(x, y);
                encoded.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
            }
        }
        if (!ImageIO.write(encoded, "png", file)) throw new IOException("No PNG writer available");
    }

    @Override
    public void close() {
        // Drops the buffer reference for the garbage collector, whereas Blaze3D frees the native
        // memory here. Any later pixel access throws IllegalStateException through allocated().
        pixels = null;
    }

    public enum Format {
        RGBA
    }
}
