package com.lorvotix.elaris.client.atmosphere;

/**
 * The Elaris sky. Besides drawing the sky it bakes a cube map of it, which screen-space and water
 * reflections sample where their rays leave the screen.
 */
public final class ElarisSkyRenderer {
    private ElarisSkyRenderer() {}

    /** The GL_TEXTURE_CUBE_MAP id of the baked sky, or 0 when there is none. */
    public static int getReflectionCacheTextureId() {
        return 0;
    }

    /** Called when a sky, atmosphere or cloud setting changes; the baked sky no longer matches. */
    public static void onConfigChanged() {
    }
}
