package com.lorvotix.elaris.client.shadow.gpu;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.config.ElarisConfig;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/**
 * Two-pass cutout terrain: a depth prepass writes depth only, then the colour pass draws with an
 * equal depth test and no depth writes, so the NeoGpu cutout receiver shades each pixel once. The
 * chunk renderer draws the cutout pass twice this way while that receiver is on
 * (shadows.neoGpuVanillaCutout) in the main level draw; capture passes draw it once.
 */
public final class GpuCutoutPrepass {
    private static final int NONE = 0, DEPTH = 1, COLOR = 2;
    private static int pass = NONE;

    private GpuCutoutPrepass() {}

    /** True while the depth-only prepass of cutout terrain is drawing. */
    public static boolean isDepthPrepass() {
        return pass == DEPTH;
    }

    /** True while the colour pass after the depth prepass is drawing. */
    public static boolean isColorPass() {
        return pass == COLOR;
    }

    /** Draws a terrain pass: the cutout one as depth prepass and colour pass while on, any other once. */
    public static void draw(TerrainRenderPass renderPass, Runnable draw) {
        if (renderPass != DefaultTerrainRenderPasses.CUTOUT || pass != NONE || ElarisEngine.isAnyShadowCapturePass()
                || !GpuShadowVanilla.isMainPassActive() || !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoGpuVanillaCutoutEnabled)) {
            draw.run();
            return;
        }
        try {
            pass = DEPTH;
            draw.run();
            pass = COLOR;
            draw.run();
        } finally {
            pass = NONE;
        }
    }
}
