package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * The volumetric atmosphere fog. It is on while fog is enabled with an intensity above zero, and
 * its strength reaches the fog program as the FogIntensity uniform, so changing it needs no
 * recompile.
 */
public final class AtmosphereFog {
    private AtmosphereFog() {}

    /** True while fog is enabled and its intensity is above 0; false until the config has loaded. */
    public static boolean isEnabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.fogEnabled)
                && ElarisConfig.CLIENT.fogIntensity.get() > 0.0;
    }

    /**
     * The fog program in use: fog_quality above MINIMUM atmosphere quality, fog otherwise. Null
     * while it is not loaded.
     */
    public static ShaderInstance getShader() {
        if (ElarisConfig.CLIENT_SPEC.isLoaded() && AtmosphereLuts.quality() != ElarisConfig.EffectQuality.MINIMUM) {
            return ShaderManager.getFogQualityShader();
        }
        return ShaderManager.getFogShader();
    }

    /** The configured fog strength, 0 to 1; 0 until the config has loaded. */
    public static float intensity() {
        return ElarisConfig.CLIENT_SPEC.isLoaded() ? ElarisConfig.CLIENT.fogIntensity.get().floatValue() : 0.0F;
    }

    /**
     * Applies a fog or atmosphere config change to both fog programs' uniforms. The value is
     * uploaded the next time a program is applied to draw.
     */
    public static void onConfigChanged() {
        if (!ElarisConfig.CLIENT_SPEC.isLoaded()) return;
        for (ShaderInstance shader : new ShaderInstance[]{ShaderManager.getFogShader(), ShaderManager.getFogQualityShader()}) {
            if (shader != null) ScreenEffectUniforms.scalar(shader, "FogIntensity", intensity());
        }
    }
}
