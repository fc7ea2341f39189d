/*
 * Redirects world rendering into a smaller off-screen target and later resolves it into the real
 * main target. beginWorldRender uses MinecraftAccessor to put the low-resolution target, sized by
 * the render scale, in place of the main target. finishRealFrame swaps the native target back and
 * tries a Vulkan resolve, then TemporalUpscaler, then present plus a depth copy, recording the
 * path that ran in activeMethod. present picks the deferred tonemap shader (optionally followed by
 * RCAS through an intermediate target), the EASU/RCAS spatial upscale, or a linear framebuffer
 * blit. All state is static: worldPassActive and nativeMainTarget are set only by beginWorldRender
 * and cleared by finishRealFrame or restoreNativeTarget, so each successful begin must be paired
 * with one of those.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.mixin.MinecraftAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL30;

/**
 * Lower-resolution world rendering and final presentation.
 * The low-resolution world is resolved via Vulkan or shader temporal reconstruction when possible,
 * otherwise via spatial EASU/RCAS upscaling or a plain blit.
 */
public final class SpatialSuperResolution {
    /**
     * Reused across frames; created and resized by ensureLowResTarget, and dropped by
     * releaseResources, by onConfigChanged or after a long bypass.
     */
    @Nullable private static TextureTarget lowResWorldTarget;
    /**
     * Destination-sized target used only when RCAS sharpening follows the tonemap or EASU pass;
     * created lazily by ensureIntermediateTarget.
     */
    @Nullable private static TextureTarget intermediateUpscaleTarget;
    /**
     * Five seconds in nanoseconds: how long frameAllowed must stay false before the reconstruction
     * targets are dropped.
     */
    private static final long CACHE_TRIM_DELAY_NS = 5_000_000_000L;
    private static boolean frameAllowed = true;
    /**
     * nanoTime at which the current bypass began, or 0 when there is none; reset on every allowed
     * frame that passes the frameAllowed check.
     */
    private static long nativeBypassSince;
    @Nullable
    private static RenderTarget nativeMainTarget;
    private static boolean worldPassActive;
    /**
     * Path that last resolved a frame; reset to OFF at every beginWorldRender and set only by
     * finishRealFrame.
     */
    private static ElarisConfig.UpscalerMethod activeMethod = ElarisConfig.UpscalerMethod.OFF;
    /**
     * Empty, or "auto", "hardware" or "shaders", naming why upscaling was skipped for the current
     * frame.
     */
    private static String bypassReason = "";

    public static void setFrameAllowed(boolean allowed) {
        frameAllowed = allowed;
    }
    public static ElarisConfig.UpscalerMethod activeMethod() { return activeMethod; }
    public static String bypassReason() { return bypassReason; }
    public static boolean isHdrWorldTarget(RenderTarget target) { return false; }

    private SpatialSuperResolution() {}
    public static boolean isEnabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.essEnabled)
                && ElarisConfig.getUpscalerMethod() != ElarisConfig.UpscalerMethod.OFF;
    }

    public static boolean isWorldPassActive() { return worldPassActive; }

    public static boolean shouldDeferTonemap() {
        // Defer while a reconstruction world pass sits between world rendering and the final tonemap.
        return isEnabled() && (worldPassActive || TemporalFrameSystem.isWorldPassActive());
    }

    /**
     * While the world pass is active, the output size comes from the saved native target rather
     * than the installed low-resolution one; otherwise TemporalFrameSystem decides.
     */
    public static int outputWidth(int fallback) {
        return nativeMainTarget != null
                ? nativeMainTarget.f_83915_
                : TemporalFrameSystem.outputWidth(fallback);
    }

    public static int outputHeight(int fallback) {
        return nativeMainTarget != null
                ? nativeMainTarget.f_83916_
                : TemporalFrameSystem.outputHeight(fallback);
    }

    public static void onConfigChanged() {
        TemporalFrameSystem.onConfigChanged();
        TemporalUpscaler.releaseResources();
        QualityBudgetGuard.invalidate();
        PostEffectPipeline.clearDeferredTonemap();
        // Targets are kept if the feature is still on, or while a pass is mid-frame and still
        // renders into lowResWorldTarget.
        if (!isEnabled() && !worldPassActive) {
            if (lowResWorldTarget != null) { lowResWorldTarget.m_83930_(); lowResWorldTarget = null; }
            if (intermediateUpscaleTarget != null) { intermediateUpscaleTarget.m_83930_(); intermediateUpscaleTarget = null; }
        }
    }

    public static void releaseResources(Minecraft mc) {
        // The native target is swapped back first, so the main-target field never points at a
        // target that is about to be released.
        if (worldPassActive) restoreNativeTarget(mc);
        if (lowResWorldTarget != null) lowResWorldTarget.m_83930_();
        if (intermediateUpscaleTarget != null) intermediateUpscaleTarget.m_83930_();
        lowResWorldTarget = null;
        intermediateUpscaleTarget = null;
        TemporalUpscaler.releaseResources();
        QualityBudgetGuard.release();
    }

    /**
     * Installs the lower-resolution world target as the main render target through the
     * MinecraftAccessor field override.
     */
    public static boolean beginWorldRender(Minecraft mc) {
        // Per-frame state is reset before any early return, so a bypassed frame reports OFF and
        // finishRealFrame returns immediately.
        activeMethod = ElarisConfig.UpscalerMethod.OFF;
        bypassReason = "";
        worldPassActive = false;
        nativeMainTarget = null;
        PostEffectPipeline.clearDeferredTonemap();
        if (!isEnabled() || mc.f_91073_ == null) {
            if (!isEnabled() || mc.f_91073_ == null) releaseResources(mc);
            return false;
        }
        if (!frameAllowed) {
            // Upscaling is bypassed for this frame; reconstruction targets are released
            // once the bypass has lasted long enough.
            bypassReason = "auto";
            TemporalUpscaler.invalidate();
            long now = System.nanoTime();
            // Example: a bypass starts at time t; a frame at t+6 s exceeds the 5 s delay and trims
            // the targets, and later frames stop at the null check in
            // releaseUnusedReconstructionTargets.
            if (nativeBypassSince == 0L) nativeBypassSince = now;
            if (now - nativeBypassSince > CACHE_TRIM_DELAY_NS) releaseUnusedReconstructionTargets();
            return false;
        }
        nativeBypassSince = 0L;
        RenderTarget targetNative = mc.m_91385_();
        // A missing native target, or one whose dimensions are not positive, leaves rendering
        // untouched and records no bypass reason.
        if (targetNative == null || targetNative.f_83915_ <= 0 || targetNative.f_83916_ <= 0) return false;
        if (!ElarisConfig.isUpscalerAvailable(ElarisConfig.getUpscalerMethod())) {
            bypassReason = "hardware";
            TemporalUpscaler.invalidate();
            return false;
        }
        // A Vulkan method with no SDK requested bypasses without recording a reason.
        if (ElarisConfig.getUpscalerMethod().isVulkan() && !VulkanWorldModule.isSdkRequested()) {
            TemporalUpscaler.invalidate();
            return false;
        }
        if (mode().isTemporal() && !TemporalUpscaler.available()) {
            bypassReason = "shaders";
            TemporalUpscaler.invalidate();
            return false;
        }

        // Example: a 1920x1080 native target at scale 0.5 gives a 960x540 world target.
        int lowW = expectedWidth(targetNative.f_83915_);
        int lowH = expectedHeight(targetNative.f_83916_);
        ensureLowResTarget(lowW, lowH);
        TextureTarget target = lowResWorldTarget;
        if (target == null) return false;

        // Saved before the field swap so that finishRealFrame and restoreNativeTarget can put it
        // back.
        nativeMainTarget = targetNative;
        worldPassActive = true;
        MinecraftAccessor accessor = (MinecraftAccessor) mc;
        accessor.elaris$setMainRenderTargetField(target);
        // The low-resolution target is prepared, then bound with a viewport covering its f_83917_
        // by f_83918_ extent, so world draws land in it.
        target.m_83931_(0f, 0f, 0f, 0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        RenderSystem.viewport(0, 0, target.f_83917_, target.f_83918_);
        return true;
    }

    /** Drops reconstruction targets. They are recreated on demand. */
    private static void releaseUnusedReconstructionTargets() {
        // The early exit keeps repeated bypass frames from calling
        // TemporalUpscaler.releaseResources on every frame once the targets are gone.
        if (lowResWorldTarget == null && intermediateUpscaleTarget == null) return;
        if (lowResWorldTarget != null) lowResWorldTarget.m_83930_();
        if (intermediateUpscaleTarget != null) intermediateUpscaleTarget.m_83930_();
        lowResWorldTarget = null;
        intermediateUpscaleTarget = null;
        TemporalUpscaler.releaseResources();
    }

    /** Re-binds the low-resolution target as the draw target while the world pass is active. */
    public static void rebindWorldTarget() {
        // Does nothing outside a world pass or after the target has been released.
        if (worldPassActive && lowResWorldTarget != null) {
            lowResWorldTarget.m_83947_(true);
            RenderSystem.viewport(0, 0, lowResWorldTarget.f_83917_, lowResWorldTarget.f_83918_);
        }
    }

    /**
     * Restores the native target and resolves the low-resolution world into it: Vulkan first,
     * then shader temporal reconstruction, then spatial presentation with a depth copy.
     */
    public static void finishRealFrame(Minecraft mc) {
        if (!worldPassActive) return;
        TextureTarget lowRes = lowResWorldTarget;
        RenderTarget nativeTarget = nativeMainTarget;
        // If the saved state is incomplete, the native target is restored without resolving, and
        // the low-resolution image is not shown for this frame.
        if (lowRes == null || nativeTarget == null) {
            restoreNativeTarget(mc);
            return;
        }

        MinecraftAccessor accessor = (MinecraftAccessor) mc;
        // The native target is reinstalled and bound before any resolve, so every path draws into
        // it.
        accessor.elaris$setMainRenderTargetField(nativeTarget);
        nativeTarget.m_83947_(true);
        RenderSystem.viewport(0, 0, nativeTarget.f_83917_, nativeTarget.f_83918_);
        try {
            boolean resolved = false;
            // The Vulkan resolve is tried only in temporal modes; if it succeeds, the configured
            // method is recorded.
            if (mode().isTemporal()) resolved = VulkanWorldModule.resolve(lowRes, nativeTarget);
            if (resolved) activeMethod = ElarisConfig.getUpscalerMethod();
            // Shader reconstruction is skipped for Vulkan methods, so a failed Vulkan resolve goes
            // straight to spatial presentation.
            if (!resolved && mode().isTemporal() && !ElarisConfig.getUpscalerMethod().isVulkan()) {
                resolved = TemporalUpscaler.resolve(lowRes, nativeTarget);
                if (resolved) activeMethod = ElarisConfig.UpscalerMethod.ESS_QUALITY;
            }
            if (!resolved) {
                present(lowRes, nativeTarget);
                // Only the spatial path copies depth, scaling the low-resolution depth into the
                // native target with nearest filtering.
                copyDepth(lowRes, nativeTarget);
                activeMethod = ElarisConfig.UpscalerMethod.ESS_PERFORMANCE;
            }
        } finally {
            // The finally block clears pass state even if a resolve throws, so the next frame
            // starts with no active pass and the native target bound.
            worldPassActive = false;
            nativeMainTarget = null;
            nativeTarget.m_83947_(true);
            RenderSystem.viewport(0, 0, nativeTarget.f_83917_, nativeTarget.f_83918_);
        }
    }

    public static void present(RenderTarget source, RenderTarget destination) {
        // With the feature off and no deferred tonemap pending, a plain linear blit is the whole
        // presentation.
        if (!isEnabled() && !PostEffectPipeline.hasDeferredTonemap()) {
            blitFallback(source, destination);
            return;
        }
        int originalFilter = source.f_83922_;
        // The source is switched to linear filtering for scaled sampling, and its original filter
        // is restored in the finally block.
        if (originalFilter != GL30.GL_LINEAR) source.m_83936_(GL30.GL_LINEAR);
        try {
            boolean rendered = false;
            float sharpnessVal = sharpness();
            // A sharpness at or below 0.0001 skips RCAS and, with it, the intermediate target.
            boolean needRcas = isEnabled() && sharpnessVal > 0.0001f;
            // The deferred tonemap shader also does the upscale: it samples the low-resolution
            // source and writes at destination size, or into the intermediate when RCAS follows.
            if (PostEffectPipeline.hasDeferredTonemap()) {
                ShaderInstance shader = Tonemap.getShader();
                if (shader != null) {
                    int effectsTexture = PostEffectPipeline.getDeferredEffectsTextureId();
                    Tonemap.configure(
                            shader,
                            source.m_83975_(),
                            effectsTexture,
                            PostEffectPipeline.deferredTonemapCompositesEffects(),
                            isEnabled(),
                            source.f_83915_,
                            source.f_83916_
                    );
                    if (needRcas) {
                        RenderTarget intermediate = getIntermediateTarget(destination);
                        if (intermediate != null) {
                            FullscreenPass.draw(shader, intermediate);
                            renderRcasPass(intermediate, destination, sharpnessVal);
                            rendered = true;
                        }
                    }
                    // If the intermediate could not be created, the tonemap writes straight to the
                    // destination without sharpening.
                    if (!rendered) {
                        FullscreenPass.draw(shader, destination);
                        rendered = true;
                    }
                }
            }
            // EASU runs only when no tonemap shader ran; a missing EASU shader or intermediate
            // falls back to the blit.
            if (!rendered) rendered = renderSpatialUpscale(source, destination, needRcas, sharpnessVal);
            if (!rendered) blitFallback(source, destination);
        } finally {
            if (source.f_83922_ != originalFilter) source.m_83936_(originalFilter);
            // The deferred tonemap is cleared here on every path so it cannot be applied twice.
            PostEffectPipeline.clearDeferredTonemap();
            destination.m_83947_(true);
            RenderSystem.viewport(0, 0, destination.f_83917_, destination.f_83918_);
        }
    }

    public static void copyDepth(RenderTarget source, RenderTarget destination) {
        // Skipped when m_83980_ is not positive on either target.
        if (source.m_83980_() <= 0 || destination.m_83980_() <= 0) return;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
        GL30.glBlitFramebuffer(
                0, 0, source.f_83915_, source.f_83916_,
                0, 0, destination.f_83915_, destination.f_83916_,
                GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST
        );
        destination.m_83947_(true);
    }

    public static void restoreNativeTarget(Minecraft mc) {
        TemporalUpscaler.invalidate();
        RenderTarget nativeTarget = nativeMainTarget;
        if (nativeTarget != null) {
            ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(nativeTarget);
            nativeTarget.m_83947_(true);
            RenderSystem.viewport(0, 0, nativeTarget.f_83917_, nativeTarget.f_83918_);
        }
        PostEffectPipeline.clearDeferredTonemap();
        worldPassActive = false;
        nativeMainTarget = null;
    }

    /**
     * Rounded and clamped to at least 1, so a tiny scale still gives a valid target; for example,
     * 1366 at 0.75 is 1024.5, which rounds to 1025.
     */
    public static int expectedWidth(int nativeWidth) { return Math.max(1, Math.round(nativeWidth * renderScale())); }
    public static int expectedHeight(int nativeHeight) { return Math.max(1, Math.round(nativeHeight * renderScale())); }
    public static ElarisConfig.EssMode mode() {
        // Vulkan methods always use QUALITY; other methods use the canonical form of the
        // configured mode.
        return ElarisConfig.getUpscalerMethod().isVulkan()
                ? ElarisConfig.EssMode.QUALITY
                : ElarisConfig.CLIENT.essMode.get().canonical();
    }
    /**
     * Clamped to the range 0 to 1.
     */
    public static float sharpness() { return Mth.m_14036_(ElarisConfig.CLIENT.essSharpness.get().floatValue(), 0f, 1f); }
    private static float renderScale() { return (float) ElarisConfig.getEssRenderScale(); }

    private static boolean renderSpatialUpscale(RenderTarget source, RenderTarget destination, boolean needRcas, float sharpnessVal) {
        ShaderInstance easuShader = ShaderManager.getEssUpscaleShader();
        if (easuShader == null) return false;
        // Without sharpening, EASU writes directly to the destination; with it, EASU writes into
        // the intermediate, which RCAS then reads.
        RenderTarget pass1Target = needRcas ? getIntermediateTarget(destination) : destination;
        if (pass1Target == null) return false;
        easuShader.m_173350_("SceneSampler", source.m_83975_());
        setUniform2f(easuShader, "SourceTexelSize",
                1f / Math.max(1, source.f_83915_), 1f / Math.max(1, source.f_83916_));
        setUniform1f(easuShader, "EssSharpness", sharpnessVal);
        // EssMode is fixed at 1 for this pass, whatever mode is configured.
        setUniform1i(easuShader, "EssMode", 1);
        FullscreenPass.draw(easuShader, pass1Target);
        if (needRcas) renderRcasPass(pass1Target, destination, sharpnessVal);
        return true;
    }

    @Nullable
    private static RenderTarget getIntermediateTarget(RenderTarget destination) {
        // Sized from the destination's f_83917_/f_83918_, the same fields used for its viewport.
        ensureIntermediateTarget(destination.f_83917_, destination.f_83918_);
        return intermediateUpscaleTarget;
    }

    private static void renderRcasPass(RenderTarget intermediate, RenderTarget destination, float sharpnessVal) {
        ShaderInstance rcasShader = ShaderManager.getEssRcasShader();
        if (rcasShader == null) {
            // Without an RCAS shader, the intermediate is blitted unsharpened so the frame still
            // reaches the destination.
            blitFallback(intermediate, destination);
            return;
        }
        rcasShader.m_173350_("SceneSampler", intermediate.m_83975_());
        setUniform2f(rcasShader, "NativeTexelSize",
                1f / Math.max(1, destination.f_83917_), 1f / Math.max(1, destination.f_83918_));
        setUniform1f(rcasShader, "EssSharpness", sharpnessVal);
        FullscreenPass.draw(rcasShader, destination);
    }

    private static void ensureIntermediateTarget(int width, int height) {
        if (intermediateUpscaleTarget == null) {
            intermediateUpscaleTarget = new TextureTarget(width, height, false, Minecraft.f_91002_);
            intermediateUpscaleTarget.m_83931_(0f, 0f, 0f, 0f);
            // The intermediate uses nearest filtering, unlike the linear low-resolution target;
            // filtering is reapplied after every resize.
            intermediateUpscaleTarget.m_83936_(GL30.GL_NEAREST);
        } else if (intermediateUpscaleTarget.f_83915_ != width || intermediateUpscaleTarget.f_83916_ != height) {
            // Resized only when its f_83915_/f_83916_ differ from the requested size, then
            // prepared again as on creation.
            intermediateUpscaleTarget.m_83941_(width, height, Minecraft.f_91002_);
            intermediateUpscaleTarget.m_83931_(0f, 0f, 0f, 0f);
            intermediateUpscaleTarget.m_83936_(GL30.GL_NEAREST);
        }
    }

    private static void blitFallback(RenderTarget source, RenderTarget destination) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
        // Linear filtering covers the scale difference when the source and destination sizes
        // differ.
        GL30.glBlitFramebuffer(
                0, 0, source.f_83915_, source.f_83916_,
                0, 0, destination.f_83915_, destination.f_83916_,
                GL30.GL_COLOR_BUFFER_BIT, GL30.GL_LINEAR
        );
        destination.m_83947_(true);
    }

    private static void ensureLowResTarget(int width, int height) {
        if (lowResWorldTarget == null) {
            lowResWorldTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
            lowResWorldTarget.m_83931_(0f, 0f, 0f, 0f);
            lowResWorldTarget.m_83936_(GL30.GL_LINEAR);
        } else if (lowResWorldTarget.f_83915_ != width || lowResWorldTarget.f_83916_ != height) {
            // Resized in place when the render scale or native size changes, then given linear
            // filtering again as on creation.
            lowResWorldTarget.m_83941_(width, height, Minecraft.f_91002_);
            lowResWorldTarget.m_83931_(0f, 0f, 0f, 0f);
            lowResWorldTarget.m_83936_(GL30.GL_LINEAR);
        }
    }

    private static void setUniform1i(ShaderInstance shader, String name, int value) {
        // Uniforms the shader does not declare are skipped, so a shader may leave out any of these
        // names.
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_142617_(value);
    }

    private static void setUniform1f(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    private static void setUniform2f(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }

}
