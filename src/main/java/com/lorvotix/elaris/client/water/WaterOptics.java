/*
 * Derives the absorption and scattering vectors that WaterHighRenderer binds from the biome water
 * colour at the camera, recomputed each frame from beginFrame.
 */
package com.lorvotix.elaris.client.water;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class WaterOptics {
    static final Vector3f absorption = new Vector3f(0.205F, 0.12F, 0.1F);
    static final Vector3f scattering = new Vector3f(0.008F, 0.04F, 0.065F);
    private static Object level;
    private static int x = Integer.MIN_VALUE, z;
    private static int colour = 0x3f76e4;

    static void update(Minecraft mc) {
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // Colour is re-read only on a level change or a new 4-block cell. floor keeps x=-1 in cell
        // -1, and x starts at MIN_VALUE to force the first lookup.
        int cx = (int) Math.floor(camera.f_82479_ / 4.0), cz = (int) Math.floor(camera.f_82481_ / 4.0);
        if (mc.f_91073_ != level || cx != x || cz != z) {
            level = mc.f_91073_; x = cx; z = cz;
            colour = BiomeColors.m_108811_(mc.f_91073_, BlockPos.m_274446_(camera));
        }
        float g = ((colour >> 8) & 0xff) / 255F, b = (colour & 0xff) / 255F;
        // For example, g=0.5 and b=0.4 give murk (0.1+0.2)*2.5=0.75. A murk of 0 reproduces the
        // initial vectors.
        float murk = Math.max(0F, Math.min(1F, (g - b + 0.2F) * 2.5F));
        absorption.set(0.205F + murk * 0.10F, 0.12F + murk * 0.055F, 0.10F + murk * 0.11F);
        scattering.set(0.008F + murk * 0.020F, 0.040F + murk * 0.012F, 0.065F * (1F - murk * 0.65F));
    }
}
