package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;
import com.lorvotix.elaris.client.atmosphere.AtmosphereLuts;
import com.lorvotix.elaris.client.atmosphere.AtmosphereUpsample;
import com.lorvotix.elaris.client.lighting.KawaseBloomRenderer;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL30;

/**
 * The post-effect chain run on the world image once per frame after the level: atmosphere fog,
 * Kawase bloom, god rays and lens flare, then the final tonemap. When a reconstruction pass sits
 * between the world and the final tonemap, the tonemap is deferred: god rays and lens flare are
 * drawn into a partial-resolution effects image instead of onto the scene, and the pass that
 * presents the frame composites it and applies the tonemap.
 *
 * The effects image holds light to add in rgb (premultiplied) and in alpha how much of the scene
 * it hides: composited = scene * (1 - a) + rgb.
 */
public final class PostEffectPipeline {
    private static boolean deferred;
    private static boolean compositesEffects;
    private static int effectsTexture;
    /** The two partial-resolution effects targets, drawn in turn; null until needed. */
    private static EffectTarget[] effects;

    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();
    private static float cameraHeight;
    private static float rain;
    private static float fogDistance;
    /** Where this frame's sun is (CelestialPath), towards it in world space (y up). */
    private static final Vector3f SUN_DIRECTION = new Vector3f();
    private static float sunX;
    private static float sunY;
    private static float sunVisibility;

    private PostEffectPipeline() {}

    /**
     * Runs the chain on scene, the world target with its depth, once per frame after the level
     * has been drawn into it (render thread). projection and view are the level's matrices (view
     * may be rotation only); camera is the camera's world position. Each pass follows its setting
     * and the master switch; with the tonemap deferred (SpatialSuperResolution.shouldDeferTonemap)
     * the atmosphere effects are handed to the presenting pass through deferTonemap. Leaves scene
     * bound.
     */
    public static void apply(RenderTarget scene, Matrix4f projection, Matrix4f view, Vec3 camera) {
        RenderSystem.assertOnRenderThread();
        AtmosphereUpsample.clear();
        if (!ElarisConfig.isEnabled() || scene == null) return;
        boolean defer = SpatialSuperResolution.shouldDeferTonemap();
        boolean depth = scene.m_83980_() > 0;
        prepareFrame(projection, view, camera);

        ShaderInstance fog = depth && AtmosphereFog.isEnabled() ? AtmosphereFog.getShader() : null;
        boolean rays = godRays();
        boolean flare = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.lensFlareEnabled);
        ShaderInstance combined = depth && (rays || flare) && sunVisibility > 0.0F ? combinedShader() : null;
        if (fog != null || combined != null) AtmosphereLuts.ensure();
        boolean bloom = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.kawaseBloomEnabled);

        if (fog != null) {
            configureFog(fog, scene);
            FullscreenPass.draw(fog, PostProcessSwapChain.begin(scene));
            PostProcessSwapChain.commit(scene);
        }
        if (bloom) KawaseBloomRenderer.apply(scene, projection, view, camera);
        if (defer) {
            if (combined != null) {
                deferTonemap(true, drawEffects(scene, combined, rays, flare, projection));
            } else {
                deferTonemap(false, 0);
            }
        } else {
            if (combined != null) {
                configureCombined(combined, scene, scene.m_83975_(), rays, flare);
                FullscreenPass.draw(combined, PostProcessSwapChain.begin(scene));
                PostProcessSwapChain.commit(scene);
            }
            ShaderInstance tonemap = Tonemap.getShader();
            if (tonemap != null && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.tonemapEnabled)) {
                Tonemap.configure(tonemap, scene.m_83975_(), scene.m_83975_(), false, false, scene.f_83915_, scene.f_83916_);
                FullscreenPass.draw(tonemap, PostProcessSwapChain.begin(scene));
                PostProcessSwapChain.commit(scene);
            }
        }
        scene.m_83947_(true);
    }

    /** The god-ray and lens-flare program for the atmosphere quality, or null when not loaded. */
    private static ShaderInstance combinedShader() {
        return AtmosphereLuts.quality() != ElarisConfig.EffectQuality.MINIMUM
                ? ShaderManager.getCombinedQualityShader() : ShaderManager.getPostEffectsCombinedShader();
    }

    /** The per-frame values every pass shares: inverse matrices, camera height, rain, the sun on screen. */
    private static void prepareFrame(Matrix4f projection, Matrix4f view, Vec3 camera) {
        INVERSE_PROJECTION.set(projection).invert();
        INVERSE_VIEW.set(view).invert();
        cameraHeight = (float) camera.f_82480_;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level the sun stands at noon.
        boolean level = minecraft != null && minecraft.f_91073_ != null;
        rain = level ? minecraft.f_91073_.m_46722_(minecraft.getPartialTick()) : 0.0F;
        Vec3 sun = level ? CelestiaFrameCache.celestial(minecraft.f_91073_, minecraft.getPartialTick()).sunDirection()
                : new Vec3(0.0, 1.0, 0.0);
        SUN_DIRECTION.set((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_);
        // The game's far plane is four times the render distance; the fog reaches its full
        // reference strength at the render distance. An infinite far plane falls back to 256.
        float denominator = projection.m22() + 1.0F;
        float far = Math.abs(denominator) > 1e-6F ? projection.m32() / denominator : 1024.0F;
        fogDistance = Math.max(32.0F, Math.min(1024.0F, far * 0.25F));

        // The sun as a direction (w = 0): only the view's rotation moves it.
        Vector4f clip = new Matrix4f(projection).mul(view).transform(new Vector4f(SUN_DIRECTION, 0.0F));
        if (clip.w <= 1e-4F) {
            sunVisibility = 0.0F;
            return;
        }
        sunX = clip.x / clip.w * 0.5F + 0.5F;
        sunY = clip.y / clip.w * 0.5F + 0.5F;
        // Fades out as the sun leaves the screen and as it sets.
        float outside = Math.max(0.0F, Math.max(Math.abs(sunX - 0.5F), Math.abs(sunY - 0.5F)) - 0.5F);
        float horizon = Math.max(0.0F, Math.min(1.0F, (SUN_DIRECTION.y + 0.05F) / 0.1F));
        sunVisibility = Math.max(0.0F, 1.0F - outside * 4.0F) * horizon;
    }

    private static void configureFog(ShaderInstance shader, RenderTarget scene) {
        shader.m_173350_("SceneSampler", scene.m_83975_());
        shader.m_173350_("DepthSampler", scene.m_83980_());
        AtmosphereLuts.configure(shader, cameraHeight, rain, scene.m_83975_());
        ScreenEffectUniforms.matrix(shader, "InverseProjection", INVERSE_PROJECTION);
        ScreenEffectUniforms.matrix(shader, "InverseView", INVERSE_VIEW);
        ScreenEffectUniforms.vector(shader, "SunDirection", SUN_DIRECTION.x, SUN_DIRECTION.y, SUN_DIRECTION.z);
        float[] color = RenderSystem.getShaderFogColor();
        ScreenEffectUniforms.vector(shader, "FogColor", color[0], color[1], color[2]);
        ScreenEffectUniforms.scalar(shader, "FogIntensity", AtmosphereFog.intensity());
        ScreenEffectUniforms.scalar(shader, "FogDistance", fogDistance);
        // The fog's forward glow of sunlight follows the celestial scattering setting.
        ScreenEffectUniforms.scalar(shader, "SunScattering",
                ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.fogCelestialScatteringEnabled) ? 1.0F : 0.0F);
        ScreenEffectUniforms.integer(shader, "VolumetricSteps", EffectQualitySettings.volumetricSteps());
    }

    /** base is what the rays and flare are added to: the scene, or the effects image. */
    private static void configureCombined(ShaderInstance shader, RenderTarget scene, int base, boolean rays, boolean flare) {
        shader.m_173350_("SceneSampler", base);
        shader.m_173350_("DepthSampler", scene.m_83980_());
        AtmosphereLuts.configure(shader, cameraHeight, rain, scene.m_83975_());
        ScreenEffectUniforms.pair(shader, "SunScreen", sunX, sunY);
        ScreenEffectUniforms.scalar(shader, "SunVisibility", sunVisibility);
        ScreenEffectUniforms.vector(shader, "SunDirection", SUN_DIRECTION.x, SUN_DIRECTION.y, SUN_DIRECTION.z);
        ScreenEffectUniforms.integer(shader, "GodRays", rays ? 1 : 0);
        ScreenEffectUniforms.integer(shader, "LensFlare", flare ? 1 : 0);
    }

    /**
     * Draws god rays and lens flare into the effects image at the atmosphere scale, records its
     * size and the scene depth for the depth-aware upsample, and returns its texture.
     */
    private static int drawEffects(RenderTarget scene, ShaderInstance combined, boolean rays, boolean flare, Matrix4f projection) {
        float scale = EffectQualitySettings.atmosphereScale();
        int width = Math.max(1, Math.round(scene.f_83915_ * scale));
        int height = Math.max(1, Math.round(scene.f_83916_ * scale));
        ensureEffects(width, height);
        effects[0].m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        effects[0].m_83954_(Minecraft.f_91002_);
        configureCombined(combined, scene, effects[0].m_83975_(), rays, flare);
        FullscreenPass.draw(combined, effects[1]);
        AtmosphereUpsample.record(scene.m_83980_(), width, height, projection);
        return effects[1].m_83975_();
    }

    private static void ensureEffects(int width, int height) {
        if (effects != null && effects[0].f_83915_ == width && effects[0].f_83916_ == height) return;
        releaseEffects();
        effects = new EffectTarget[2];
        for (int i = 0; i < 2; i++) {
            effects[i] = new EffectTarget(width, height, GL30.GL_RGBA16F, GL30.GL_RGBA);
            effects[i].m_83936_(GL30.GL_LINEAR);
        }
    }

    private static void releaseEffects() {
        if (effects != null) {
            for (EffectTarget target : effects) if (target != null) target.m_83930_();
        }
        effects = null;
    }

    /**
     * Defers the final tonemap. compositeEffects tells whether effectsTexture still has to be
     * composited onto the scene; (false, 0) keeps the tonemap deferred with nothing left to
     * composite.
     */
    public static void deferTonemap(boolean compositeEffects, int effectsTextureId) {
        deferred = true;
        compositesEffects = compositeEffects;
        effectsTexture = effectsTextureId;
    }

    public static boolean hasDeferredTonemap() {
        return deferred;
    }

    public static boolean deferredTonemapCompositesEffects() {
        return deferred && compositesEffects;
    }

    /** GL texture of the deferred effects, or 0 when none is pending. */
    public static int getDeferredEffectsTextureId() {
        return deferred ? effectsTexture : 0;
    }

    /** Drops the pending deferred tonemap, with its effects texture. */
    public static void clearDeferredTonemap() {
        deferred = false;
        compositesEffects = false;
        effectsTexture = 0;
    }

    /**
     * Whether the chain, as configured, runs a pass that samples the scene depth: fog, god rays or
     * the lens flare's sun occlusion test.
     */
    public static boolean needsSharedDepthSnapshot() {
        return AtmosphereFog.isEnabled()
                || godRays()
                || ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.lensFlareEnabled);
    }

    /** God rays are drawn while both the god-ray and the volumetric god-ray settings are on. */
    private static boolean godRays() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyGodRaysEnabled)
                && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyVolumetricGodRaysEnabled);
    }

    /** Drops the chain's per-frame state and its effects targets. Safe to call repeatedly. */
    public static void releaseResources() {
        clearDeferredTonemap();
        releaseEffects();
    }
}
