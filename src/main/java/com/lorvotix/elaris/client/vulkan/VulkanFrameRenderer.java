/*
 * OpenGL passes on both sides of the Vulkan upscale. prepare draws the source target through the
 * prepare shader into the bridge's shared framebuffer, which has five fragment outputs. present
 * samples the Vulkan output image and draws it into the destination. available gates both passes:
 * it needs both shaders loaded and caches whether the prepare shader's outputs sit at locations
 * zero to four in order.
 */
package com.lorvotix.elaris.client.vulkan;

import com.lorvotix.elaris.client.atmosphere.AtmosphereUpsample;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalUpscaler;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL30;

final class VulkanFrameRenderer {
    /**
     * One wrapper shared by every prepare call; its fields are overwritten before each draw.
     */
    private static final ExternalTarget INPUT = new ExternalTarget();
    /**
     * Compared by identity, so a new shader instance after a reload is validated again.
     */
    private static ShaderInstance checkedShader;
    private static boolean shaderValid;

    private VulkanFrameRenderer() {
    }

    static boolean available() {
        ShaderInstance shader = ShaderManager.getVulkanPrepareShader();
        if (shader == null || ShaderManager.getVulkanPresentShader() == null) return false;
        if (checkedShader != shader) {
            checkedShader = shader;
            // Array order must match the output locations: ColorOutput at 0, DepthOutput at 1, and
            // so on to TransparencyOutput at 4.
            String[] names = {
                    "ColorOutput", "DepthOutput", "MotionOutput", "ReactiveOutput", "TransparencyOutput"
            };
            shaderValid = true;
            int program = shader.m_108943_();
            for (int i = 0; i < names.length; i++) {
                shaderValid &= GL30.glGetFragDataLocation(program, names[i]) == i;
            }
        }
        return shaderValid;
    }

    static void prepare(VulkanUpscaleBridge.Images images, RenderTarget source) {
        ShaderInstance shader = ShaderManager.getVulkanPrepareShader();
        shader.m_173350_("CurrentColor", source.m_83975_());
        shader.m_173350_("CurrentDepth", source.m_83980_());
        // Without a compositing deferred tonemap, EffectsSampler is bound to the source color so
        // it still samples a real texture, and CompositeEffects is 0.
        boolean composite = PostEffectPipeline.hasDeferredTonemap()
                && PostEffectPipeline.deferredTonemapCompositesEffects();
        shader.m_173350_("EffectsSampler", composite
                ? PostEffectPipeline.getDeferredEffectsTextureId() : source.m_83975_());
        set(shader, "CompositeEffects", composite ? 1 : 0);
        AtmosphereUpsample.configure(shader, source.m_83980_());

        TemporalUpscaler.configureSdkInput(shader, source);
        // If motion capture is not ready, source color fills the GeometryMotion slot with
        // HasGeometryMotion 0; TrustEntityColor is 1 only when motion is also ready.
        boolean motion = GeometryMotionCapture.ready();
        shader.m_173350_("GeometryMotion", motion
                ? GeometryMotionCapture.texture() : source.m_83975_());
        set(shader, "HasGeometryMotion", motion ? 1 : 0);
        set(shader, "TrustEntityColor", motion && GeometryMotionCapture.trustEntityColor() ? 1 : 0);

        // The wrapper takes the source's fields but the bridge's framebuffer and color image, so
        // the pass writes into the images shared with Vulkan.
        INPUT.f_83915_ = INPUT.f_83917_ = source.f_83915_;
        INPUT.f_83916_ = INPUT.f_83918_ = source.f_83916_;
        INPUT.f_83920_ = images.framebuffer();
        INPUT.texture = images.color();
        FullscreenPass.draw(shader, INPUT);
    }

    static void present(VulkanUpscaleBridge.Images images, RenderTarget source,
                        RenderTarget destination, VulkanUpscaler backend) {
        present(images, source, destination, backend, null);
    }

    static void present(VulkanUpscaleBridge.Images images, RenderTarget source,
                        RenderTarget destination, VulkanUpscaler backend,
                        VulkanFrameData saved) {
        ShaderInstance shader = ShaderManager.getVulkanPresentShader();
        shader.m_173350_("SceneSampler", images.output());
        // With saved frame data, depth comes from the shared Vulkan image and SharedDepth is 1;
        // otherwise the source depth and SDK depth setup are used.
        shader.m_173350_("CurrentDepth", saved == null ? source.m_83980_() : images.depth());
        set(shader, "SharedDepth", saved == null ? 0 : 1);
        if (saved == null) {
            TemporalUpscaler.configureSdkDepth(shader, source);
        } else {
            shader.m_173348_("SourceSize").m_7971_(saved.inputWidth(), saved.inputHeight());
            // Jitter is converted to a fraction of the saved input size with Y negated: jitter
            // (0.25, 0.5) at 1280x720 gives about (0.000195, -0.000694).
            shader.m_173348_("Jitter").m_7971_(
                    saved.jitterX() / saved.inputWidth(), -saved.jitterY() / saved.inputHeight());
        }
        Tonemap.configureColorTransform(
                shader, destination.f_83915_, destination.f_83916_);

        Uniform sharpness = shader.m_173348_("OutputSharpness");
        if (sharpness != null) {
            // FSR31 output gets sharpness 0; every other backend uses the spatial super resolution
            // value.
            sharpness.m_5985_(backend == VulkanUpscaler.FSR31
                    ? 0f : SpatialSuperResolution.sharpness());
        }
        // Without a deferred tonemap, TonemapStrength is forced to 0.
        if (!PostEffectPipeline.hasDeferredTonemap()) {
            Uniform tonemap = shader.m_173348_("TonemapStrength");
            if (tonemap != null) tonemap.m_5985_(0f);
        }
        FullscreenPass.draw(shader, destination, true);
    }

    /**
     * Uniforms the shader lacks are skipped without error.
     */
    private static void set(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_142617_(value);
    }

    /**
     * Render target wrapping an externally owned framebuffer and color texture;
     * destroying it releases nothing.
     */
    private static final class ExternalTarget extends RenderTarget {
        int texture;

        ExternalTarget() {
            super(false);
        }

        @Override
        public int m_83975_() {
            return texture;
        }

        @Override
        public void m_83930_() {
        }
    }
}
