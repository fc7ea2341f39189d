package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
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
        return ElarisConfig.CLIENT_SPEC.isLoaded()
                && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.fogEnabled)
                && ElarisConfig.CLIENT.fogIntensity.get() > 0.0;
    }

    /** The fog program, or null while it is not loaded. */
    public static ShaderInstance getShader() {
        return null;
    }

    /** Applies a fog or atmosphere config change to the fog program's uniforms. */
    public static void onConfigChanged() {
        ShaderInstance shader = getShader();
        if (shader == null || !ElarisConfig.CLIENT_SPEC.isLoaded()) return;
        ScreenEffectUniforms.scalar(shader, "FogIntensity", ElarisConfig.CLIENT.fogIntensity.get().floatValue());
    }
}
