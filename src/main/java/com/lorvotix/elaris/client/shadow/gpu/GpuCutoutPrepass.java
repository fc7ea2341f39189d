package com.lorvotix.elaris.client.shadow.gpu;

/**
 * Two-pass cutout terrain: a depth prepass writes depth only, then the colour pass draws with an
 * equal depth test and no depth writes.
 */
public final class GpuCutoutPrepass {
    private GpuCutoutPrepass() {}

    /** True while the depth-only prepass of cutout terrain is drawing. */
    public static boolean isDepthPrepass() {
        return false;
    }
}
