package com.lorvotix.elaris.client.foliage;

import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The plant-wave values of one draw setup: the wave clock in seconds, the camera position, the
 * wave settings (enabled 1 or 0; strength, the sway in blocks; speed in radians per second; the
 * share gusts add; the distance in blocks up to which plants wave; the strength of grass, leaves
 * and water plants and how far their tops bend) with the wind, which rain makes up to twice as
 * strong, the foliage backlight settings (enabled 1 or 0, its intensity and the share of it that
 * follows the sun), and the direction towards the light of the sky (the sun, or the moon by night)
 * with its colour. capture() reads them once, so every uniform of a setup sees the same
 * values; the wave clock is taken once a frame (beginFrame), so every pass of a frame sways a plant
 * alike.
 */
public record FoliageUniformState(float time, float cameraX, float cameraY, float cameraZ,
                                  int enabled, float strength, float speed, float gustStrength, float distance,
                                  float grassStrength, float leavesStrength, float aquaticStrength, float bendStrength,
                                  float backlightEnabled, float backlightIntensity, float sunInfluence,
                                  float sunDirX, float sunDirY, float sunDirZ, float sunColorR, float sunColorG, float sunColorB) {
    /** The wave clock starts when this class loads, so it stays small enough for float precision. */
    private static final long START = System.nanoTime();
    private static float frameTime;

    /** At the render tick's start: the wave clock of this frame. */
    public static void beginFrame() {
        frameTime = (System.nanoTime() - START) / 1.0E9F;
    }

    public static FoliageUniformState capture() {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        ClientLevel level = minecraft.f_91073_;
        float partialTick = minecraft.getPartialTick();
        float wind = 1.0F + level.m_46722_(partialTick);
        Vec3 sun = CelestiaFrameCache.celestial(level, partialTick).activeDirection();
        Vector3f sunColor = CelestiaFrameCache.lighting(level, partialTick).directColor();
        return new FoliageUniformState(frameTime, (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_,
                ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.plantsWaveEnabled) ? 1 : 0,
                0.06F * wind, 1.6F * wind, 0.4F * wind, 48.0F, 1.0F, 0.5F, 0.7F, 0.3F,
                ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.foliageBacklightEnabled) ? 1.0F : 0.0F,
                ElarisConfig.CLIENT.foliageBacklightIntensity.get().floatValue(), 0.75F,
                (float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_, sunColor.x, sunColor.y, sunColor.z);
    }
}
