package com.lorvotix.elaris.client.shadow.celestia;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;

/**
 * The sky lighting of the current frame, the same for every pass of the frame, and a serial number
 * that identifies the frame.
 */
public final class CelestiaFrameCache {
    private static final CelestiaLighting.State NO_LIGHTING =
            new CelestiaLighting.State(false, new Vector3f(), new Vector3f());

    private CelestiaFrameCache() {}

    /** The sky lighting for this frame; never null, disabled when there is no sky lighting. */
    public static CelestiaLighting.State lighting(ClientLevel level, float partialTick) {
        return NO_LIGHTING;
    }

    /** Identifies the frame whose sky state is cached. */
    public static long frameSerial() {
        return 0L;
    }
}
