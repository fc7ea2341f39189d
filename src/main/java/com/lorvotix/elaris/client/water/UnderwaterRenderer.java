package com.lorvotix.elaris.client.water;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Decides each frame whether the high water underwater optics apply to the camera. */
public final class UnderwaterRenderer {
    /**
     * How far above the cached still surface the eye still counts as at the waterline, since
     * waves rise above it.
     */
    private static final float WATERLINE = 0.5F;
    private static boolean prepared;

    private UnderwaterRenderer() {}

    /**
     * Runs every frame, also while high water is off, so it clears the flag first. The matrices
     * are not kept because no underwater pass draws with them yet.
     */
    public static void prepare(Minecraft mc, Matrix4f projection, Matrix4f view) {
        prepared = false;
        WaterBodyCache bodies = WaterHighRenderer.bodies();
        if (!WaterHighRenderer.active() || bodies == null || mc.f_91073_ == null) return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        int x = (int) Math.floor(eye.f_82479_), z = (int) Math.floor(eye.f_82481_);
        // Vanilla water fog ends below the block top, so between there and the waterline only
        // the cached column knows the eye is at the water. NaN for a dry column fails both tests.
        prepared = camera.m_167685_() == FogType.WATER
            || eye.f_82480_ >= bodies.floorY(x, z) && eye.f_82480_ < bodies.surfaceY(x, z) + WATERLINE;
    }

    public static void invalidate() {
        prepared = false;
    }

    public static boolean prepared() {
        return prepared;
    }
}
