package com.lorvotix.elaris.client.shadow.flood;

import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * CPU sun shadows (shadows.neoCpu): the shadow polygons the overhanging blocks near the camera cast
 * along the light onto the surface below them. Each occluding block with open air beneath casts its
 * underside, carried down along the light to the top of the first occluding block below, as a quad
 * (x, z of four corners and the height it lies at). Worked out again when the camera's block or the
 * light changed.
 */
public final class CpuShadowsEngine {
    private static final int RANGE = 32;
    private static final List<float[]> polygons = new ArrayList<>();
    private static BlockPos worked;
    private static Vec3 workedLight;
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

    /** Before the level draw: works the polygons out when needed; drops them while off. */
    public static void update(Minecraft mc, Camera camera) {
        ClientLevel level = mc.f_91073_;
        active = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoCpuShadowsEnabled) && level != null;
        if (!active) {
            polygons.clear();
            worked = null;
            return;
        }
        BlockPos eye = BlockPos.m_274446_(camera.m_90583_());
        Vec3 light = CelestiaFrameCache.celestial(level, mc.getPartialTick()).activeDirection();
        if (eye.equals(worked) && light.equals(workedLight)) return;
        worked = eye;
        workedLight = light;
        polygons.clear();
        if (light.f_82480_ < 0.05) return;
        for (int x = -RANGE; x <= RANGE; x++) {
            for (int z = -RANGE; z <= RANGE; z++) {
                for (int y = -RANGE; y <= RANGE; y++) {
                    BlockPos pos = eye.m_7918_(x, y, z);
                    if (!level.m_8055_(pos).m_60815_() || level.m_8055_(pos.m_7918_(0, -1, 0)).m_60815_()) continue;
                    for (int drop = 2; drop <= RANGE; drop++) {
                        if (!level.m_8055_(pos.m_7918_(0, -drop, 0)).m_60815_()) continue;
                        float shift = (drop - 1) / (float) light.f_82480_;
                        float sx = pos.m_123341_() - (float) light.f_82479_ * shift;
                        float sz = pos.m_123343_() - (float) light.f_82481_ * shift;
                        polygons.add(new float[]{sx, sz, sx + 1, sz, sx + 1, sz + 1, sx, sz + 1, pos.m_123342_() - drop + 1});
                        break;
                    }
                }
            }
        }
    }
}
