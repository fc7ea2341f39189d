package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * The final tonemap and colour grade. A pass that presents the frame either runs the tonemap
 * program itself or applies the same colour transform through its own program.
 */
public final class Tonemap {
    /**
     * The tonemap curve: the ordinal of a ColorPreset (0 filmic natural, 1 fantasy vibrant,
     * 2 nordic atmospheric). -1 follows the preset saved in the config. A value written here
     * holds until the configured preset changes (or first loads), which sets it to that preset.
     */
    public static int tonemapMode = -1;
    /** The configured preset tonemapMode last followed; null until the config is first read. */
    private static ElarisConfig.ColorPreset followedPreset;

    private Tonemap() {}

    /** The tonemap program, or null while it is not loaded. */
    public static ShaderInstance getShader() {
        return ShaderManager.get("tonemap");
    }

    /** The mode to apply now. */
    private static int appliedMode() {
        if (!ElarisConfig.CLIENT_SPEC.isLoaded()) return Math.max(0, tonemapMode);
        ElarisConfig.ColorPreset preset = ElarisConfig.CLIENT.colorPreset.get();
        if (preset != followedPreset) {
            followedPreset = preset;
            tonemapMode = preset.ordinal();
        }
        return tonemapMode >= 0 && tonemapMode <= 2 ? tonemapMode : preset.ordinal();
    }

    /**
     * Sets up the tonemap program to present sceneColorTexture, compositing effectsTexture first
     * when compositeEffects is true.
     */
    public static void configure(ShaderInstance shader, int sceneColorTexture, int effectsTexture,
                                 boolean compositeEffects, boolean upscalingEnabled, int width, int height) {
        if (shader == null) return;
        shader.m_173350_("SceneSampler", sceneColorTexture);
        // Without effects to composite, the scene fills the sampler so it is never left empty.
        shader.m_173350_("EffectsSampler", compositeEffects ? effectsTexture : sceneColorTexture);
        ScreenEffectUniforms.integer(shader, "CompositeEffects", compositeEffects ? 1 : 0);
        ScreenEffectUniforms.integer(shader, "UpscalingEnabled", upscalingEnabled ? 1 : 0);
        configureColorTransform(shader, width, height);
    }

    /**
     * Sets the colour transform uniforms: TonemapMode and TonemapStrength (1 with the tonemap on,
     * 0 with it off). The curve and grade are per pixel, so the image size changes nothing.
     */
    public static void configureColorTransform(ShaderInstance shader, int width, int height) {
        if (shader == null) return;
        boolean enabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.tonemapEnabled);
        ScreenEffectUniforms.integer(shader, "TonemapMode", appliedMode());
        ScreenEffectUniforms.scalar(shader, "TonemapStrength", enabled ? 1.0F : 0.0F);
    }
}
