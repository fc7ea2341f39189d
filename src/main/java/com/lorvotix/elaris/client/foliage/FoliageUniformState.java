package com.lorvotix.elaris.client.foliage;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * The plant-wave values of one draw setup: the wave clock in seconds and the camera position.
 * capture() reads them once, so every uniform of a setup sees the same values.
 */
public record FoliageUniformState(float time, float cameraX, float cameraY, float cameraZ) {
    /** The wave clock starts when this class loads, so it stays small enough for float precision. */
    private static final long START = System.nanoTime();

    public static FoliageUniformState capture() {
        float time = (System.nanoTime() - START) / 1.0E9F;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return new FoliageUniformState(time, (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
    }
}
