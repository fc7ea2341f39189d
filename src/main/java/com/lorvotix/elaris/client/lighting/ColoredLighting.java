package com.lorvotix.elaris.client.lighting;

/** Block light tinted by the colour of its source, which the High lighting quality gives. */
public final class ColoredLighting {
    private ColoredLighting() {}

    public static boolean isEnabled() {
        return LightingQualityState.high();
    }
}
