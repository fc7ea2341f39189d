package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaLighting;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-frame state of the water surface passes: whether custom water is on, the light that falls on
 * the water, and which water pass draws now. The water layer is drawn twice a frame: the scaled
 * pass (render mode 1) draws it into the shared water target while the opaque scene is bound, then
 * the game's own translucent pass resolves that result into the main target (mode 2). Without the
 * scaled result the game's pass draws plain water (mode 0). The late reflection passes (modes 3
 * and 4) need the SSR hit texture, which no pass makes yet, so they never run.
 */
public final class WaterSurfaceState {
    private static final long START = System.nanoTime();
    private static boolean scaledPass, resolved;
    private static float time;

    private WaterSurfaceState() {}

    /** The light on the water: direction towards the light, colour, and strength (0 for none). */
    public record Light(Vector3f direction, Vector3f color, float strength) {}

    /** Custom water is on: water enabled with a quality above VANILLA. */
    public static boolean enabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
                && ElarisConfig.CLIENT.waterQuality.get() != ElarisConfig.WaterQuality.VANILLA;
    }

    /** Custom water is on and its shader has not failed, so the water passes may draw. */
    public static boolean canRenderWaterPass() {
        return enabled() && !ElarisShaderFallbackState.waterShaderDisabled;
    }

    /**
     * The light on the water at partialTick; never null: the sun or the moon, whichever lights the
     * world, with its direct colour and strength, faded as it nears the horizon; none without a
     * level or a sky.
     */
    public static Light light(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_6042_().f_223549_()) {
            return new Light(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(), 0.0F);
        }
        CelestialPath.State path = CelestiaFrameCache.celestial(mc.f_91073_, partialTick);
        CelestiaLighting.State lighting = CelestiaFrameCache.lighting(mc.f_91073_, partialTick);
        Vec3 to = path.activeDirection();
        return new Light(new Vector3f((float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_),
                new Vector3f(lighting.directColor()), lighting.directStrength() * lighting.visibility());
    }

    /** Starts a frame with no water pass state carried over, at the frame's time. */
    public static void beginFrame() {
        scaledPass = false;
        resolved = false;
        time = (System.nanoTime() - START) * 1.0e-9F;
    }

    /** The water render mode of the pass drawing now: 1 scaled, 2 resolving the scaled result, else 0. */
    public static int renderMode() {
        return scaledPass ? 1 : resolved ? 2 : 0;
    }

    /** The opaque scene is complete and bound while the scaled pass draws. */
    public static boolean sceneReady() {
        return scaledPass;
    }

    /** The scaled pass drew this frame, so the water target holds the water to resolve. */
    public static boolean resolvedReady() {
        return resolved;
    }

    public static boolean lateReflectionResolvedReady() {
        return false;
    }

    public static boolean isScaledPassActive() {
        return scaledPass;
    }

    public static boolean isLateReflectionPassActive() {
        return false;
    }

    public static boolean isLateResolvePassActive() {
        return false;
    }

    /** Seconds since start-up at the frame's start, the standard water's clock. */
    public static float timeSeconds() {
        return time;
    }

    /** The position of the camera the level is drawn from now (the mirrored one in a planar pass); never null. */
    public static Vec3 cameraPosition() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    }

    /** Brackets the scaled pass; its end makes the result ready to resolve. */
    static void scaledPass(boolean active) {
        scaledPass = active;
        resolved |= !active;
    }
}
