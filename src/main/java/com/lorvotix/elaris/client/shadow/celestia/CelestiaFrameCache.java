package com.lorvotix.elaris.client.shadow.celestia;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The sky lighting of the current frame, the same for every pass of the frame, and a serial number
 * that identifies the frame. The path and the lighting are sampled once and kept while the level,
 * its time of day, the partial tick, the rain and the sky light switch stay the same; the first
 * call with anything changed samples the new frame.
 */
public final class CelestiaFrameCache {
    private static ClientLevel level;
    private static float timeOfDay;
    private static float partialTick;
    private static float rain;
    private static boolean skyLight;
    private static CelestialPath.State celestial;
    private static CelestiaLighting.State lighting;
    private static long frameSerial;

    private CelestiaFrameCache() {}

    /** The sun and moon for this frame; never null. */
    public static CelestialPath.State celestial(ClientLevel level, float partialTick) {
        sample(level, partialTick);
        return celestial;
    }

    /** The sky lighting for this frame; never null, disabled when there is no sky lighting. */
    public static CelestiaLighting.State lighting(ClientLevel level, float partialTick) {
        sample(level, partialTick);
        return lighting;
    }

    /** Identifies the frame whose sky state is cached. */
    public static long frameSerial() {
        return frameSerial;
    }

    /** Forgets the cached frame (and the level it holds); the next call samples again. */
    public static void clear() {
        level = null;
        celestial = null;
        lighting = null;
    }

    private static void sample(ClientLevel current, float tick) {
        float time = current.m_46942_(tick);
        float weather = current.m_46722_(tick);
        boolean light = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyLightEnabled);
        if (current == level && time == timeOfDay && tick == partialTick && weather == rain && light == skyLight) {
            return;
        }
        level = current;
        timeOfDay = time;
        partialTick = tick;
        rain = weather;
        skyLight = light;
        celestial = CelestialPath.sample(current, tick);
        lighting = CelestiaLighting.of(current, celestial, tick);
        frameSerial++;
    }
}
