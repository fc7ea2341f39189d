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
     * 2 nordic atmospheric). -1 follows the preset saved in the config.
     */
    public static int tonemapMode = -1;

    private Tonemap() {}

    /** The tonemap program, or null while it is not loaded. */
    public static ShaderInstance getShader() {
        return null;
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
     * Sets the colour transform uniforms: TonemapMode, TonemapStrength (1 with the tonemap on,
     * 0 with it off) and TonemapSize, the size of the image being transformed.
     */
    public static void configureColorTransform(ShaderInstance shader, int width, int height) {
        if (shader == null) return;
        boolean loaded = ElarisConfig.CLIENT_SPEC.isLoaded();
        int mode = tonemapMode;
        if (mode < 0) mode = loaded ? ElarisConfig.CLIENT.colorPreset.get().ordinal() : 0;
        boolean enabled = loaded && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.tonemapEnabled);
        ScreenEffectUniforms.integer(shader, "TonemapMode", mode);
        ScreenEffectUniforms.scalar(shader, "TonemapStrength", enabled ? 1.0F : 0.0F);
        ScreenEffectUniforms.pair(shader, "TonemapSize", Math.max(1, width), Math.max(1, height));
    }
}
