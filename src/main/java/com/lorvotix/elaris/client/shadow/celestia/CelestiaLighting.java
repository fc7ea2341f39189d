package com.lorvotix.elaris.client.shadow.celestia;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Sky lighting from the sun, the moon and the sky dome. State is the lighting of one frame.
 */
public final class CelestiaLighting {
    private CelestiaLighting() {}

    /**
     * The lighting of one frame. While enabled is false the colours carry nothing and callers use
     * their own fallback colours.
     */
    public record State(boolean enabled, Vector3f directColor, Vector3f skyAmbientColor, Vector3f groundAmbientColor,
            float directStrength, float visibility) {}

    /**
     * The lighting for the path at this moment: on while sky light is on in a level with a sky.
     * Direct light is the sun's (0.8, yellowing and reddening as it sinks) or the moon's (0.08,
     * pale blue), fading in over the last tenth of its height above the horizon. The sky and
     * ground ambients go from day to night with the sun's height. Rain takes up to three quarters
     * of the direct light and greys and dims the ambients.
     */
    public static State of(ClientLevel level, CelestialPath.State path, float partialTick) {
        boolean enabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyLightEnabled)
                && level.m_6042_().f_223549_();
        float rain = level.m_46722_(partialTick);
        float sunY = (float) path.sunDirection().f_82480_;
        float low = 1.0F - Mth.m_14036_(sunY / 0.35F, 0.0F, 1.0F);
        Vector3f direct = path.usingMoon() ? new Vector3f(0.60F, 0.70F, 1.0F)
                : new Vector3f(1.0F, 0.95F - low * 0.32F, 0.85F - low * 0.55F);
        float strength = (path.usingMoon() ? 0.08F : 0.8F) * (1.0F - rain * 0.75F);
        float visibility = Mth.m_14036_((float) path.activeDirection().f_82480_ / 0.1F, 0.0F, 1.0F);
        float day = Mth.m_14036_((sunY + 0.12F) / 0.25F, 0.0F, 1.0F);
        Vector3f sky = new Vector3f(0.03F, 0.04F, 0.08F).lerp(new Vector3f(0.40F, 0.63F, 0.95F), day);
        Vector3f ground = new Vector3f(0.02F, 0.02F, 0.03F).lerp(new Vector3f(0.32F, 0.25F, 0.18F), day);
        return new State(enabled, direct, weather(sky, rain), weather(ground, rain), strength, visibility);
    }

    /** Turns a colour towards its grey as it rains, and darkens it by up to 40 %. */
    private static Vector3f weather(Vector3f color, float rain) {
        float grey = color.x * 0.3F + color.y * 0.59F + color.z * 0.11F;
        return color.lerp(new Vector3f(grey), rain * 0.75F).mul(1.0F - rain * 0.4F);
    }
}
