package com.lorvotix.elaris.client.shadow.flood;

import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * The light of the local light sources worked out on the CPU, while torch lighting (shadows.rtx)
 * leaves them out of the block light engine and no GPU local lights (shadows.gpu) add it back: at
 * each render tick's start, for the tracked sources (TorchLightingState) near the camera, handed to
 * the terrain's vertices with the game's light (LevelRendererLightMixin). Each source gives its
 * emission less its distance in blocks, as the block light engine spreads it.
 *
 * <p>With shadows.neoCpu the sources cast shadows: each occluding block in the layer of blocks a
 * source stands in hides what lies behind it, seen from the source, from the block's two outline
 * corners out to the source's reach. That is one shadow polygon, a quad (x, z of four corners and
 * the layer's height); a block of the layer whose centre lies in one of a source's polygons takes
 * no light from it.
 */
public final class CpuShadowsEngine {
    private static final double RADIUS = 64.0;
    private static final int MAX_SOURCES = 64;

    /** A source's block, its emission and its shadow polygons. */
    private record Source(BlockPos pos, int emission, List<float[]> polygons) {}

    /** Read by the chunk builder threads; replaced whole on the render thread. */
    private static volatile List<Source> sources = List.of();
    private static final List<float[]> polygons = new ArrayList<>();
    private static boolean active;

    private CpuShadowsEngine() {}

    public static boolean isActive() {
        return active;
    }

    public static boolean hasActivePolygons() {
        return active && !polygons.isEmpty();
    }

    /** The shadow polygons: x0, z0, x1, z1, x2, z2, x3, z3, y. */
    public static List<float[]> polygons() {
        return polygons;
    }

    /** At the render tick's start, before a terrain rebuild: the sources and their shadows; none while off. */
    public static void update(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        active = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoCpuShadowsEnabled) && level != null;
        polygons.clear();
        if (level == null || !TorchLightingState.get().isEnabled()
                || ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.gpuShadowsEnabled)) {
            sources = List.of();
            return;
        }
        List<Source> next = new ArrayList<>();
        for (BlockPos pos : TorchLightingState.get().getClosestSources(mc.f_91063_.m_109153_().m_90583_(),
                RADIUS * RADIUS, MAX_SOURCES)) {
            int emission = level.m_8055_(pos).m_60791_();
            List<float[]> shadows = active ? shadows(level, pos, emission) : List.of();
            polygons.addAll(shadows);
            next.add(new Source(pos, emission, shadows));
        }
        sources = next;
    }

    /** The block light the sources give the block at pos, 0 to 15; 0 while off. */
    public static int blockLight(BlockPos pos) {
        int light = 0;
        for (Source source : sources) {
            BlockPos at = source.pos();
            int reach = source.emission() - Math.abs(at.m_123341_() - pos.m_123341_())
                    - Math.abs(at.m_123342_() - pos.m_123342_()) - Math.abs(at.m_123343_() - pos.m_123343_());
            if (reach > light && !shadowed(source, pos)) light = reach;
        }
        return light;
    }

    private static boolean shadowed(Source source, BlockPos pos) {
        if (pos.m_123342_() != source.pos().m_123342_()) return false;
        for (float[] polygon : source.polygons()) {
            if (inside(polygon, pos.m_123341_() + 0.5F, pos.m_123343_() + 0.5F)) return true;
        }
        return false;
    }

    /** The polygons the occluding blocks of the source's layer cast within its reach. */
    private static List<float[]> shadows(ClientLevel level, BlockPos source, int reach) {
        List<float[]> shadows = new ArrayList<>();
        float lx = source.m_123341_() + 0.5F, lz = source.m_123343_() + 0.5F;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                BlockPos pos = source.m_7918_(x, 0, z);
                if (x == 0 && z == 0 || !level.m_8055_(pos).m_60815_()) continue;
                // The outline corners: those seen at the smallest and largest angle from the
                // direction to the block's centre.
                float cx = x + 0.5F, cz = z + 0.5F;
                float[] low = null, high = null;
                float lowAngle = Float.MAX_VALUE, highAngle = -Float.MAX_VALUE;
                for (int corner = 0; corner < 4; corner++) {
                    float px = source.m_123341_() + x + (corner & 1) - lx, pz = source.m_123343_() + z + (corner >> 1) - lz;
                    float angle = (float) Math.atan2(cx * pz - cz * px, cx * px + cz * pz);
                    if (angle < lowAngle) { lowAngle = angle; low = new float[]{px, pz}; }
                    if (angle > highAngle) { highAngle = angle; high = new float[]{px, pz}; }
                }
                float lowOut = Math.max(1F, reach / (float) Math.hypot(low[0], low[1]));
                float highOut = Math.max(1F, reach / (float) Math.hypot(high[0], high[1]));
                shadows.add(new float[]{lx + low[0], lz + low[1], lx + high[0], lz + high[1],
                        lx + high[0] * highOut, lz + high[1] * highOut, lx + low[0] * lowOut, lz + low[1] * lowOut,
                        source.m_123342_()});
            }
        }
        return shadows;
    }

    /** Whether x, z lies in the convex quad (its corners in order either way round). */
    private static boolean inside(float[] quad, float x, float z) {
        boolean positive = false, negative = false;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            float cross = (quad[j * 2] - quad[i * 2]) * (z - quad[i * 2 + 1]) - (quad[j * 2 + 1] - quad[i * 2 + 1]) * (x - quad[i * 2]);
            if (cross > 0F) positive = true;
            if (cross < 0F) negative = true;
        }
        return !(positive && negative);
    }
}
