/*
 * Holds process-wide flags for shaders turned off after a failure, plus a pending-rebuild flag.
 * disable, requestRebuild and onResourceReload only set flags, and applyPendingRebuild acts on
 * them later, once per request. A resource reload re-enables every shader and still requests a
 * rebuild.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;

import net.minecraft.client.Minecraft;

/**
 * Tracks which custom shaders were disabled after a program failure and
 * schedules a terrain rebuild so the fallback rendering takes effect.
 */
public final class ElarisShaderFallbackState {
    public static volatile boolean waterShaderDisabled;
    public static volatile boolean terrainShaderDisabled;
    public static volatile boolean foliageTransmissionDisabled;
    private static volatile boolean terrainRebuildPending;

    private ElarisShaderFallbackState() {}

    /**
     * true disables only the water shader; false disables the terrain shader and foliage
     * transmission together.
     */
    public static void disable(boolean water) {
        if (water) {
            waterShaderDisabled = true;
        } else {
            terrainShaderDisabled = true;
            foliageTransmissionDisabled = true;
        }
        terrainRebuildPending = true;
    }

    public static void requestRebuild() {
        terrainRebuildPending = true;
    }

    public static void onResourceReload() {
        waterShaderDisabled = false;
        terrainShaderDisabled = false;
        foliageTransmissionDisabled = false;
        requestRebuild();
    }

    public static void applyPendingRebuild() {
        if (!terrainRebuildPending) return;
        // The flag is cleared before the work, so a request that arrives during it stays pending
        // for the next call.
        terrainRebuildPending = false;
        TemporalFrameSystem.onConfigChanged();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) mc.f_91060_.m_109818_();
    }
}
