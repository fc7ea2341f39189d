package com.lorvotix.elaris.client.shadow.gpu;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.shadow.ShadowVolumes;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;

/**
 * NeoGpu vanilla shadows (shadows.neoGpuVanilla): the sun's and moon's shadows from a volume of the
 * game's blocks around the camera, which the receivers march towards the light, and the fast light
 * faces baked from it on the CPU. Baked when first needed, when asked (requestRebake), when the
 * camera left the volume's middle (8 blocks across, 4 up or down) or the light turned by more than
 * half a degree.
 */
public final class GpuShadowVanilla {
    private static final int SX = 48, SY = 32, SZ = 48;
    /** The face normals PX, NX, PY, NY, PZ, NZ. */
    private static final int[][] NORMALS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static int volume;
    private static final int[] faces = new int[6];
    private static BlockPos min;
    private static Vec3 bakedLight;
    private static boolean rebake = true;
    private static GpuFrameState state = GpuFrameState.DISABLED;
    private static boolean active;

    private GpuShadowVanilla() {}

    /** This frame's receiver state; never null. */
    public static GpuFrameState frameState() {
        return state;
    }

    /** True once this frame's shadows are ready for the receivers, and not while a shadow capture pass draws the level. */
    public static boolean isMainPassActive() {
        return active && !ElarisEngine.isAnyShadowCapturePass();
    }

    public static boolean isConfiguredEnabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoGpuVanillaEnabled);
    }

    /** Bakes the volume and the faces again before the next level draw. */
    public static void requestRebake() {
        rebake = true;
    }

    /** Before the level draw: bakes when needed and publishes the frame state; frees all while off. */
    public static void update(Minecraft mc, Camera view) {
        ClientLevel level = mc.f_91073_;
        if (!isConfiguredEnabled() || level == null) {
            releaseResources();
            return;
        }
        Vec3 camera = view.m_90583_();
        Vec3 light = CelestiaFrameCache.celestial(level, mc.getPartialTick()).activeDirection();
        BlockPos corner = ShadowVolumes.corner(camera, SX, SY, SZ);
        if (rebake || ShadowVolumes.leftBehind(min, corner) || light.m_82526_(bakedLight) < 0.99996) {
            bake(level, corner, light);
        }
        state = new GpuFrameState(true, true, 1, volume, (float) (min.m_123341_() - camera.f_82479_),
                (float) (min.m_123342_() - camera.f_82480_), (float) (min.m_123343_() - camera.f_82481_), SX, SY, SZ,
                faces[0], faces[1], faces[2], faces[3], faces[4], faces[5]);
        active = true;
    }

    private static void bake(ClientLevel level, BlockPos corner, Vec3 light) {
        min = corner;
        bakedLight = light;
        rebake = false;
        boolean[] solid = ShadowVolumes.occupancy(level, min.m_123341_(), min.m_123342_(), min.m_123343_(), SX, SY, SZ);
        ByteBuffer blocks = BufferUtils.createByteBuffer(SX * SY * SZ * 4);
        ByteBuffer[] lit = new ByteBuffer[6];
        for (int f = 0; f < 6; f++) lit[f] = BufferUtils.createByteBuffer(SX * SY * SZ * 4);
        float lx = (float) light.f_82479_, ly = (float) light.f_82480_, lz = (float) light.f_82481_;
        for (int z = 0; z < SZ; z++) {
            for (int y = 0; y < SY; y++) {
                for (int x = 0; x < SX; x++) {
                    boolean occludes = solid[x + SX * (y + SY * z)];
                    int emission = level.m_8055_(min.m_7918_(x, y, z)).m_60791_();
                    blocks.put((byte) (occludes ? 255 : 0)).put((byte) (emission * 17)).put((byte) 0).put((byte) 255);
                    boolean sunlit = !occludes && ShadowVolumes.open(solid, SX, SY, SZ, x + 0.5F, y + 0.5F, z + 0.5F, lx, ly, lz, 1000F);
                    for (int f = 0; f < 6; f++) {
                        int[] n = NORMALS[f];
                        byte value = (byte) Math.round(sunlit ? Math.max(0F, n[0] * lx + n[1] * ly + n[2] * lz) * 255F : 0F);
                        lit[f].put(value).put(value).put(value).put((byte) 255);
                    }
                }
            }
        }
        volume = ShadowVolumes.upload(volume, SX, SY * SZ, 0, blocks.flip());
        for (int f = 0; f < 6; f++) faces[f] = ShadowVolumes.upload(faces[f], SX, SY, SZ, lit[f].flip());
    }

    /** Frees the volume and the faces; they are baked again when next needed. Safe to repeat. */
    public static void releaseResources() {
        volume = ShadowVolumes.delete(volume);
        for (int f = 0; f < 6; f++) faces[f] = ShadowVolumes.delete(faces[f]);
        min = null;
        state = GpuFrameState.DISABLED;
        active = false;
    }
}
