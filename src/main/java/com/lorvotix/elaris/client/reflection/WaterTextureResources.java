package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.client.pipeline.TextureUploadState;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Textures the water shaders sample, such as the micro-normal map of small ripples: a tiling 64 x 64
 * RGBA8 normal map (xyz packed as 0.5 + 0.5 n, z up) of a few crossing ripples, made on first use.
 */
public final class WaterTextureResources {
    private static final int SIZE = 64;
    private static final int[][] RIPPLES = {{1, 2}, {3, -1}, {-2, 5}, {7, 3}};
    private static int microNormal;

    private WaterTextureResources() {}

    /** The 2D micro-normal texture, made on first use; 0 when it could not be made. */
    public static int microNormalTextureId() {
        if (microNormal == 0) {
            ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                // Height h = sum of sin(2 pi (a x + b y) / SIZE) / |(a, b)|; the normal is (-dh/dx, -dh/dy, 1).
                float dx = 0.0F, dy = 0.0F;
                for (int[] ripple : RIPPLES) {
                    double slope = Math.cos(2.0 * Math.PI * (ripple[0] * x + ripple[1] * y) / SIZE) * 2.0 * Math.PI / SIZE
                            * 4.0 / Math.hypot(ripple[0], ripple[1]);
                    dx += (float) (slope * ripple[0]);
                    dy += (float) (slope * ripple[1]);
                }
                float length = (float) Math.sqrt(dx * dx + dy * dy + 1.0F);
                pixels.put(pack(-dx / length)).put(pack(-dy / length)).put(pack(1.0F / length)).put((byte) 255);
            }
            pixels.flip();
            try (TextureUploadState upload = new TextureUploadState()) {
                microNormal = GL11.glGenTextures();
                upload.bind(microNormal);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            }
        }
        return microNormal;
    }

    /** Frees the micro-normal texture; it is made again when next asked for. */
    static void release() {
        if (microNormal != 0) GL11.glDeleteTextures(microNormal);
        microNormal = 0;
    }

    private static byte pack(float value) {
        return (byte) Math.round((value * 0.5F + 0.5F) * 255.0F);
    }
}
