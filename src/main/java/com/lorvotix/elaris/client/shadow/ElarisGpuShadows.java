package com.lorvotix.elaris.client.shadow;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.client.pipeline.DepthOnlyTarget;
import com.lorvotix.elaris.client.shadow.gpu.ShadowUpdateRegion;
import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Shadows of the local light sources (shadows.gpu): the tracked sources (TorchLightingState)
 * nearest the camera. At HIGH lighting quality each light's six cube faces are drawn into its tile
 * of the shadow atlas, through the game's level render as the GPU shadow atlas capture, again only
 * when the tile's light changes (GpuShadowCache); the light grid gives, for each block column of
 * the 48 x 48 around the camera (relative to it, read texel by texel), the lights that reach it as
 * one bit each. At LOW the baked hard volume stands in for both: for each block of the 48 x 32 x 48
 * box around the camera (ShadowUpdateRegion's grid) and each face direction, the light of the
 * sources that reach it unblocked, baked on the CPU and rebaked only around the lights that came or
 * went. Every position handed out is relative to the camera.
 */
public final class ElarisGpuShadows {
    public static final int MAX_LIGHTS = 8;
    private static final int FACE_SIZE = 128;
    private static final int SX = 48, SY = 32, SZ = 48;
    private static final double RADIUS = 48.0;
    private static final float NEAR = 0.1F;
    /** The cube faces PX, NX, PY, NY, PZ, NZ: the direction and up of each, as GL's cube maps. */
    private static final float[][] FACES = {{1, 0, 0, 0, -1, 0}, {-1, 0, 0, 0, -1, 0}, {0, 1, 0, 0, 0, 1},
            {0, -1, 0, 0, 0, -1}, {0, 0, 1, 0, -1, 0}, {0, 0, -1, 0, -1, 0}};

    private static DepthOnlyTarget atlas;
    private static DepthOnlyTarget face;
    private static int grid;
    private static final int[] baked = new int[6];
    private static byte[][] bakedTexels;
    private static BlockPos bakedMin;
    private static float[] bakedLights = new float[0];
    private static Vec3 camera = Vec3.f_82478_;
    private static GpuShadowFrameState state = GpuShadowFrameState.DISABLED;
    private static boolean active;
    private static long version;

    private ElarisGpuShadows() {}

    /** This frame's receiver state; never null. */
    public static GpuShadowFrameState frameState() {
        return state;
    }

    /** True once this frame's shadows are ready for the receivers, and not while a shadow capture pass draws the level. */
    public static boolean isMainPassActive() {
        return active && !ElarisEngine.isAnyShadowCapturePass();
    }

    /** True while the baked hard volume stands in for the atlas. */
    public static boolean isBakedHardReceiverReady() {
        return bakedMin != null;
    }

    /** The light arriving on faces turned one way (0 to 5: PX, NX, PY, NY, PZ, NZ), a 3D texture. */
    public static int bakedHardTexture(int face) {
        return baked[face];
    }

    public static float bakedHardMinX() {
        return bakedMin == null ? 0F : (float) (bakedMin.m_123341_() - camera.f_82479_);
    }

    public static float bakedHardMinY() {
        return bakedMin == null ? 0F : (float) (bakedMin.m_123342_() - camera.f_82480_);
    }

    public static float bakedHardMinZ() {
        return bakedMin == null ? 0F : (float) (bakedMin.m_123343_() - camera.f_82481_);
    }

    public static float bakedHardSizeX() {
        return SX;
    }

    public static float bakedHardSizeY() {
        return SY;
    }

    public static float bakedHardSizeZ() {
        return SZ;
    }

    /** Before the level draw: draws or bakes what changed and publishes the frame state; frees all while off. */
    public static void update(Minecraft mc, Camera view) {
        ClientLevel level = mc.f_91073_;
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.gpuShadowsEnabled) || level == null) {
            releaseResources();
            return;
        }
        camera = view.m_90583_();
        BlockPos[] sources = TorchLightingState.get().getClosestSources(camera, RADIUS * RADIUS, MAX_LIGHTS);
        float[] world = new float[sources.length * 4];
        for (int i = 0; i < sources.length; i++) {
            world[i * 4] = sources[i].m_123341_() + 0.5F;
            world[i * 4 + 1] = sources[i].m_123342_() + 0.5F;
            world[i * 4 + 2] = sources[i].m_123343_() + 0.5F;
            world[i * 4 + 3] = level.m_8055_(sources[i]).m_60791_();
        }
        boolean soft = LightingQualityState.high();
        if (soft) {
            releaseBaked();
            drawAtlas(sources, world);
            updateGrid(world);
        } else {
            releaseAtlas();
            bake(level, world);
        }
        float[] lights = new float[MAX_LIGHTS * 4];
        float[] rects = new float[MAX_LIGHTS * 4];
        for (int i = 0; i < sources.length; i++) {
            lights[i * 4] = (float) (world[i * 4] - camera.f_82479_);
            lights[i * 4 + 1] = (float) (world[i * 4 + 1] - camera.f_82480_);
            lights[i * 4 + 2] = (float) (world[i * 4 + 2] - camera.f_82481_);
            lights[i * 4 + 3] = world[i * 4 + 3];
            rects[i * 4 + 1] = (float) i / MAX_LIGHTS;
            rects[i * 4 + 2] = 1F;
            rects[i * 4 + 3] = (float) (i + 1) / MAX_LIGHTS;
        }
        if (!Arrays.equals(lights, state.lights()) || !Arrays.equals(rects, state.atlasRects())) version++;
        boolean replace = TorchLightingState.get().isEnabled();
        state = new GpuShadowFrameState(true, replace, sources.length, soft, soft ? 1 : 0, replace ? 1F : 0.5F,
                atlas == null ? 0 : atlas.m_83980_(), grid, version, lights, rects);
        active = true;
    }

    /** A block changed at pos: the lights that reach it draw their tiles and bake the volume again. */
    public static void blockChanged(BlockPos pos) {
        float[] lights = state.lights();
        for (int i = 0; i < state.lightCount(); i++) {
            double dx = camera.f_82479_ + lights[i * 4] - pos.m_123341_() - 0.5;
            double dy = camera.f_82480_ + lights[i * 4 + 1] - pos.m_123342_() - 0.5;
            double dz = camera.f_82481_ + lights[i * 4 + 2] - pos.m_123343_() - 0.5;
            double reach = lights[i * 4 + 3] + 0.87;
            if (dx * dx + dy * dy + dz * dz <= reach * reach) GpuShadowCache.get().forget(i);
        }
    }

    /** Draws the six faces of each light whose tile holds another light's, each into its part of the atlas. */
    private static void drawAtlas(BlockPos[] sources, float[] world) {
        int size = Math.round(FACE_SIZE * ElarisConfig.CLIENT.realisticShadowsRenderScale.get().floatValue());
        if (face == null || face.f_83915_ != size) {
            releaseAtlas();
            face = new DepthOnlyTarget(size, size);
            atlas = new DepthOnlyTarget(size * 6, size * MAX_LIGHTS);
        }
        GpuShadowCache cache = GpuShadowCache.get();
        for (int i = 0; i < sources.length; i++) {
            if (cache.holds(i, sources[i].m_121878_())) continue;
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.PI / 2F, 1F, NEAR, Math.max(NEAR + 1F, world[i * 4 + 3]));
            float x = (float) (world[i * 4] - camera.f_82479_);
            float y = (float) (world[i * 4 + 1] - camera.f_82480_);
            float z = (float) (world[i * 4 + 2] - camera.f_82481_);
            for (int f = 0; f < 6; f++) {
                float[] d = FACES[f];
                ElarisEngine.renderCapturePass(face, new Matrix4f().setLookAt(x, y, z, x + d[0], y + d[1], z + d[2], d[3], d[4], d[5]),
                        projection, true);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, face.f_83920_);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, atlas.f_83920_);
                GL30.glBlitFramebuffer(0, 0, size, size, f * size, i * size, (f + 1) * size, (i + 1) * size,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            }
            cache.hold(i, sources[i].m_121878_());
            Minecraft.m_91087_().m_91385_().m_83947_(true);
        }
    }

    private static void updateGrid(float[] world) {
        ByteBuffer texels = BufferUtils.createByteBuffer(SX * SZ * 4);
        for (int z = 0; z < SZ; z++) {
            for (int x = 0; x < SX; x++) {
                int bits = 0;
                for (int i = 0; i < world.length / 4; i++) {
                    double dx = camera.f_82479_ + x - SX / 2 + 0.5 - world[i * 4];
                    double dz = camera.f_82481_ + z - SZ / 2 + 0.5 - world[i * 4 + 2];
                    double reach = world[i * 4 + 3] + 0.71;
                    if (dx * dx + dz * dz <= reach * reach) bits |= 1 << i;
                }
                texels.put((byte) bits).put((byte) 0).put((byte) 0).put((byte) 255);
            }
        }
        grid = ShadowVolumes.upload(grid, SX, SZ, 0, texels.flip());
    }

    /**
     * Bakes the volume whole when it is new, marked dirty or left behind by the camera (8 blocks
     * across, 4 up or down), else only around the lights that came or went.
     */
    private static void bake(ClientLevel level, float[] world) {
        BlockPos min = ShadowVolumes.corner(camera, SX, SY, SZ);
        ShadowUpdateRegion region = new ShadowUpdateRegion();
        if (GpuShadowCache.get().takeVolumeDirty() || ShadowVolumes.leftBehind(bakedMin, min)) {
            bakedMin = min;
            region.include(0, 0, 0, SX, SY, SZ);
        } else {
            float[] changed = new float[world.length + bakedLights.length];
            int count = changedLights(world, bakedLights, changed, 0);
            count = changedLights(bakedLights, world, changed, count);
            float[] geometry = new float[count * 4];
            for (int i = 0; i < count; i++) {
                geometry[i * 4] = changed[i * 4] - bakedMin.m_123341_();
                geometry[i * 4 + 1] = changed[i * 4 + 1] - bakedMin.m_123342_();
                geometry[i * 4 + 2] = changed[i * 4 + 2] - bakedMin.m_123343_();
            }
            region.emitters(count, changed, geometry);
        }
        bakedLights = world;
        if (region.volume() == 0) return;
        if (bakedTexels == null) bakedTexels = new byte[6][SX * SY * SZ * 4];
        boolean[] solid = ShadowVolumes.occupancy(level, bakedMin.m_123341_(), bakedMin.m_123342_(), bakedMin.m_123343_(), SX, SY, SZ);
        float[] light = new float[6];
        for (int z = region.minZ(); z < region.maxZ(); z++) {
            for (int y = region.minY(); y < region.maxY(); y++) {
                for (int x = region.minX(); x < region.maxX(); x++) {
                    int cell = x + SX * (y + SY * z);
                    Arrays.fill(light, 0F);
                    for (int i = 0; i < world.length / 4 && !solid[cell]; i++) {
                        float dx = world[i * 4] - bakedMin.m_123341_() - x - 0.5F;
                        float dy = world[i * 4 + 1] - bakedMin.m_123342_() - y - 0.5F;
                        float dz = world[i * 4 + 2] - bakedMin.m_123343_() - z - 0.5F;
                        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (distance < 0.01F || distance > world[i * 4 + 3]
                                || !ShadowVolumes.open(solid, SX, SY, SZ, x + 0.5F, y + 0.5F, z + 0.5F,
                                dx / distance, dy / distance, dz / distance, distance - 0.87F)) continue;
                        float strength = 1F - distance / world[i * 4 + 3];
                        for (int f = 0; f < 6; f++) {
                            float[] n = FACES[f];
                            light[f] += strength * Math.max(0F, (n[0] * dx + n[1] * dy + n[2] * dz) / distance);
                        }
                    }
                    for (int f = 0; f < 6; f++) {
                        byte value = (byte) Math.round(Math.min(1F, light[f]) * 255F);
                        bakedTexels[f][cell * 4] = value;
                        bakedTexels[f][cell * 4 + 1] = value;
                        bakedTexels[f][cell * 4 + 2] = value;
                        bakedTexels[f][cell * 4 + 3] = (byte) 255;
                    }
                }
            }
        }
        for (int f = 0; f < 6; f++) {
            baked[f] = ShadowVolumes.upload(baked[f], SX, SY, SZ, BufferUtils.createByteBuffer(bakedTexels[f].length).put(bakedTexels[f]).flip());
        }
    }

    /** Appends to out the lights (x, y, z, reach) of from that are not in other; returns the new count. */
    private static int changedLights(float[] from, float[] other, float[] out, int count) {
        for (int i = 0; i < from.length; i += 4) {
            boolean kept = false;
            for (int j = 0; j < other.length && !kept; j += 4) {
                kept = Arrays.equals(from, i, i + 4, other, j, j + 4);
            }
            if (!kept) System.arraycopy(from, i, out, count++ * 4, 4);
        }
        return count;
    }

    private static void releaseAtlas() {
        if (atlas != null) {
            atlas.m_83930_();
            face.m_83930_();
            atlas = face = null;
            GpuShadowCache.get().markAllDirty();
        }
        grid = ShadowVolumes.delete(grid);
    }

    private static void releaseBaked() {
        for (int f = 0; f < 6; f++) baked[f] = ShadowVolumes.delete(baked[f]);
        bakedTexels = null;
        bakedMin = null;
        bakedLights = new float[0];
    }

    /** Frees the atlas, the grid and the volume; they are made again when next needed. Safe to repeat. */
    public static void releaseResources() {
        releaseAtlas();
        releaseBaked();
        state = GpuShadowFrameState.DISABLED;
        active = false;
    }
}
