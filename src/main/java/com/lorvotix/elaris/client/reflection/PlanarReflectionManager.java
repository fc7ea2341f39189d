package com.lorvotix.elaris.client.reflection;

/**
 * Planar reflections: renders the world mirrored about a reflecting plane into a target that the
 * water surface samples.
 */
public final class PlanarReflectionManager {
    private PlanarReflectionManager() {}

    /** True while the mirrored world pass renders; main-view work is skipped then. */
    public static boolean isRenderingWorldPass() {
        return false;
    }
}
