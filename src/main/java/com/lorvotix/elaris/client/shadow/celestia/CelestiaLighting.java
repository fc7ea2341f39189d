package com.lorvotix.elaris.client.shadow.celestia;

import org.joml.Vector3f;

/**
 * Sky lighting from the sun, the moon and the sky dome. State is the lighting of one frame.
 */
public final class CelestiaLighting {
    private CelestiaLighting() {}

    /**
     * The lighting of one frame. While enabled is false the colours carry nothing and callers use
     * their own fallback colours.
     */
    public record State(boolean enabled, Vector3f skyAmbientColor, Vector3f groundAmbientColor) {}
}
