package com.lorvotix.elaris.client.pipeline;

import java.nio.ByteBuffer;
import java.util.Random;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Smooth value noise that tiles, as a single-channel texture: the cloud cover and the puddle mask. */
public final class TilingNoise {
    private TilingNoise() {}

    /**
     * A size x size R8 texture, linear and repeating. Octave i is a lattice of cells[i] random
     * values a side (drawn from random in turn), smoothly interpolated and wrapping, weighted by
     * weights[i].
     */
    public static int texture(Random random, int size, int[] cells, float[] weights) {
        float[][] octaves = new float[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            octaves[i] = new float[cells[i] * cells[i]];
            for (int j = 0; j < octaves[i].length; j++) octaves[i][j] = random.nextFloat();
        }
        ByteBuffer pixels = BufferUtils.createByteBuffer(size * size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float value = 0.0F;
                for (int i = 0; i < cells.length; i++) value += lattice(octaves[i], cells[i], size, x, y) * weights[i];
                pixels.put((byte) Math.round(value * 255.0F));
            }
        }
        pixels.flip();
        int texture = GL11.glGenTextures();
        try (TextureUploadState state = new TextureUploadState()) {
            state.bind(texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, size, size, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        }
        return texture;
    }

    /** The lattice of cells a side, smoothly interpolated at texel (x, y) of size, wrapping. */
    private static float lattice(float[] lattice, int cells, int size, int x, int y) {
        float fx = (float) x * cells / size;
        float fy = (float) y * cells / size;
        int x0 = (int) fx;
        int y0 = (int) fy;
        float tx = smooth(fx - x0);
        float ty = smooth(fy - y0);
        int x1 = (x0 + 1) % cells;
        int y1 = (y0 + 1) % cells;
        float top = lattice[y0 * cells + x0] + (lattice[y0 * cells + x1] - lattice[y0 * cells + x0]) * tx;
        float bottom = lattice[y1 * cells + x0] + (lattice[y1 * cells + x1] - lattice[y1 * cells + x0]) * tx;
        return top + (bottom - top) * ty;
    }

    private static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }
}
