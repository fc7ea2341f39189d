package com.lorvotix.elaris.client.reflection;

/**
 * Textures the water shaders sample, such as the micro-normal map of small ripples.
 */
public final class WaterTextureResources {
    private WaterTextureResources() {}

    /** The 2D micro-normal texture, or 0 when it is not loaded. */
    public static int microNormalTextureId() {
        return 0;
    }
}
