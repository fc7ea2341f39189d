/*
 * Stores per-frame state about the partial-resolution effect target and feeds it to shaders.
 * record() captures the depth texture, size and projection terms; clear() marks them unavailable.
 * configure() binds the stored depth or a fallback. prepareTemporalScene() runs a compose pass
 * through the swap chain only when depth is available and a deferred tonemap that composites
 * effects is pending.
 */
package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.PostProcessSwapChain;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Holds the depth texture, size and depth-unpack values of the
 * partial-resolution atmosphere effect target and passes them to shaders.
 */
public final class AtmosphereUpsample {
    private static int depth;
    private static int width;
    private static int height;
    private static float unpackX;
    private static float unpackY;
    private static boolean available;

    private AtmosphereUpsample() {
    }

    public static void clear() {
        // Only availability and the depth id are reset; width, height and unpack values keep their
        // last recorded values.
        available = false;
        depth = 0;
    }

    public static void record(int depthTexture, int effectWidth, int effectHeight, Matrix4f projection) {
        depth = depthTexture;
        width = effectWidth;
        height = effectHeight;
        // In JOML, m22 and m32 are the projection entries that map view-space z to clip z (z_clip
        // = m22*z + m32), which lets a shader turn stored depth back into linear distance.
        unpackX = projection.m22();
        unpackY = projection.m32();
        // A depth texture id of 0 or below counts as unavailable.
        available = depth > 0;
    }

    public static void configure(ShaderInstance shader, int fallbackTexture) {
        shader.m_173350_("EffectDepthSampler", available ? depth : fallbackTexture);
        // Sizes are clamped to at least 1, so before the first record() (width 0) the shader
        // receives 1x1.
        ScreenEffectUniforms.pair(shader, "EffectSize", Math.max(1, width), Math.max(1, height));
        ScreenEffectUniforms.pair(shader, "EffectDepthUnpack", unpackX, unpackY);
        // EffectFilter is 1 only when a recorded depth texture is bound; otherwise it is 0
        // alongside the fallback texture.
        ScreenEffectUniforms.integer(shader, "EffectFilter", available ? 1 : 0);
    }

    /**
     * When a deferred tonemap that composites effects is pending, composites
     * the deferred effects texture onto the scene through the swap chain and
     * then clears the deferred tonemap.
     */
    public static void prepareTemporalScene(RenderTarget source) {
        if (!available
                || !PostEffectPipeline.hasDeferredTonemap()
                || !PostEffectPipeline.deferredTonemapCompositesEffects()) return;

        ShaderInstance shader = ShaderManager.getAtmosphereComposeShader();
        if (shader == null) return;

        shader.m_173350_("SceneSampler", source.m_83975_());
        shader.m_173350_("EffectsSampler", PostEffectPipeline.getDeferredEffectsTextureId());
        // source.m_83980_() is passed as the fallback sampler for when no effect depth was
        // recorded.
        configure(shader, source.m_83980_());
        FullscreenPass.draw(shader, PostProcessSwapChain.begin(source));
        PostProcessSwapChain.commit(source);
        // Clearing the deferred tonemap here prevents the effects from being composited a second
        // time later in the frame.
        PostEffectPipeline.deferTonemap(false, 0);
    }
}
