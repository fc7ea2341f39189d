package com.lorvotix.elaris.client.water;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Source of water reflections; a result is used only when it matches the frame it was resolved for.
 */
public interface WaterReflectionProvider {
    /** Reflection textures for one frame; used only when {@link #matches} holds. */
    record Reflection(long frame, long worldRevision, long waveVersion, int width, int height,
        int radianceConfidence, int hitDistance) {
        /**
         * Frame identity and size must all match, and both texture names must be nonzero.
         */
        public boolean matches(Frame input) {
            return frame == input.frame && worldRevision == input.worldRevision && waveVersion == input.waveVersion
                && width == input.width && height == input.height && radianceConfidence > 0 && hitDistance > 0;
        }
    }

    /** Frame identity, scene and water textures, and transforms handed to the provider. */
    record Frame(long frame, long worldRevision, long waveVersion, int width, int height, int sceneDepth,
            int waveField, int previousWaveField, int bodyMap, int originX, int originZ, Vec3 camera, Matrix4f projection,
            Matrix4f view, float waveTime, float previousWaveTime, MicroRipples microRipples) {}

    /** Micro normal texture and ripple settings from the client config. */
    record MicroRipples(int texture, float strength, float scale, float speed, float detail, float specularSharpness) {}

    /** Returns the reflection for the frame, or null when none is available. */
    Reflection resolve(Frame frame);

    /**
     * Called when the provider is replaced and when water resources are released.
     */
    default void invalidate() {}

    /**
     * Always returns null, so no provider reflection is ever bound.
     */
    WaterReflectionProvider SCREEN_AND_SKY = frame -> null;
}
