package com.lorvotix.elaris.client.engine;

import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Drives Elaris's render passes through the frame. Other code asks it whether one of its shadow
 * capture passes is rendering, and tells it when the shadowless scene capture must be redrawn.
 */
public final class ElarisEngine {
    /** Set when the shadowless scene capture no longer matches the world and must be redrawn. */
    private static boolean shadowlessCaptureDirty = true;

    private ElarisEngine() {}

    /** True while any Elaris shadow capture pass renders; main-view work is skipped then. */
    public static boolean isAnyShadowCapturePass() {
        return false;
    }

    /** Makes the next capture redraw the shadowless scene colour and depth. */
    public static void markShadowlessCaptureDirty() {
        shadowlessCaptureDirty = true;
    }

    /** A new block atlas changes every textured surface, so the shadowless capture is redrawn. */
    public static void onBlockAtlasLoaded(TextureAtlas atlas) {
        markShadowlessCaptureDirty();
    }
}
