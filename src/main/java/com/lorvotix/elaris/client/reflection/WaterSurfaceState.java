package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.config.ElarisConfig;

import org.joml.Vector3f;

/**
 * Per-frame state of the water surface passes: whether custom water is on and the light that
 * falls on the water.
 */
public final class WaterSurfaceState {
    private WaterSurfaceState() {}

    /** The light on the water: direction towards the light, colour, and strength (0 for none). */
    public record Light(Vector3f direction, Vector3f color, float strength) {}

    /** Custom water is on: water enabled with a quality above VANILLA. */
    public static boolean enabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
                && ElarisConfig.CLIENT.waterQuality.get() != ElarisConfig.WaterQuality.VANILLA;
    }

    /** The light on the water at partialTick; never null. */
    public static Light light(float partialTick) {
        return new Light(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(), 0.0F);
    }

    /** Starts a frame with no water pass state carried over. */
    public static void beginFrame() {
    }
}
