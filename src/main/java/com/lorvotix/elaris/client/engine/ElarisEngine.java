package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.foliage.FoliageUniformState;
import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.pipeline.AntiAliasingSystem;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.RenderResourceLifecycle;
import com.lorvotix.elaris.client.pipeline.ScreenSpaceEffects;
import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.flood.CpuShadowsEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.QualityBudgetGuard;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.temporal.TemporalUpscaler;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.client.water.WaterHighCaptureChecks;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.mixin.MinecraftAccessor;
import com.lorvotix.elaris.mixin.sky.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Drives Elaris's render passes through the frame. Other code asks it whether one of its shadow
 * capture passes is rendering, and tells it when the shadowless scene capture must be redrawn.
 *
 * <p>A frame runs: at the render tick's start, the per-frame resets; before the level draw
 * (LevelRendererFrameMixin), a synthetic frame in place of the level or else the shadow passes
 * (each a capture pass through the game's level render), the real frame's start, its world
 * destination (the frame-generation endpoint, then the low-resolution world), the
 * jittered projection, and the screen-space and motion captures' start; after the opaque world,
 * the screen-space AO and reflections; after the level, the post effects, anti-aliasing, the
 * low-resolution resolve and the frame-generation capture, which restore the presentation target
 * before the hand and the HUD; after the level draw, the shadowless scene when it is dirty (unless
 * the single-pass sky component capture, requested with the frame and begun after the sky, already
 * made it); around the hand, the first-person overlay; around the swap, the frame pacing.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class ElarisEngine {
    private static final ElarisEngine INSTANCE = new ElarisEngine();
    /** Set when the shadowless scene capture no longer matches the world and must be redrawn. */
    private static boolean shadowlessCaptureDirty = true;
    private static boolean shadowCapturePass;
    private static boolean gpuShadowAtlasCapturePass;
    /** True from the start of a real frame's level draw until its after-level work ran. */
    private static boolean levelFrame;
    private static boolean budgetSample;
    private static boolean planarReflections;
    private static Camera camera;
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f view = new Matrix4f();

    /** The shadowless scene: colour and depth at the main target's size. */
    RenderTarget skyCaptureTarget;
    boolean skySceneReady;

    private ElarisEngine() {}

    /** True while any Elaris shadow capture pass renders; main-view work is skipped then. */
    public static boolean isAnyShadowCapturePass() {
        return shadowCapturePass || gpuShadowAtlasCapturePass;
    }

    /** True while the GPU shadow atlas capture draws the level as casters. */
    public static boolean isGpuShadowAtlasCapturePass() {
        return gpuShadowAtlasCapturePass;
    }

    /** Makes the next capture redraw the shadowless scene colour and depth. */
    public static void markShadowlessCaptureDirty() {
        shadowlessCaptureDirty = true;
    }

    /** A new block atlas changes every textured surface, so the shadowless capture is redrawn. */
    public static void onBlockAtlasLoaded(TextureAtlas atlas) {
        markShadowlessCaptureDirty();
    }

    public static int getShadowlessSceneColorTextureId() {
        return INSTANCE.skyCaptureTarget == null ? 0 : INSTANCE.skyCaptureTarget.m_83975_();
    }

    public static int getShadowlessSceneDepthTextureId() {
        return INSTANCE.skyCaptureTarget == null ? 0 : INSTANCE.skyCaptureTarget.m_83980_();
    }

    /** Frees the shadowless scene; it is redrawn when next needed. Safe to call repeatedly. */
    public static void releaseResources() {
        if (INSTANCE.skyCaptureTarget != null) INSTANCE.skyCaptureTarget.m_83930_();
        INSTANCE.skyCaptureTarget = null;
        INSTANCE.skySceneReady = false;
        shadowlessCaptureDirty = true;
    }

    /** Frees the shadowless scene while the sky light that uses it is off. */
    public static void releaseDisabledResources() {
        if (!ElarisShaderFeatures.neoSkyCelestiaEnabled()) releaseResources();
    }

    /** (Re)sizes the shadowless scene target, with depth, to the main target's size. */
    void ensureSkyCaptureTarget(int width, int height) {
        if (skyCaptureTarget == null) {
            skyCaptureTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (skyCaptureTarget.f_83915_ != width || skyCaptureTarget.f_83916_ != height) {
            skyCaptureTarget.m_83941_(width, height, Minecraft.f_91002_);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        LightingQualityState.beginFrame();
        FoliageUniformState.beginFrame();
        // The CPU light is worked out before a terrain rebuild takes it.
        CpuShadowsEngine.update(Minecraft.m_91087_());
        ElarisShaderFallbackState.applyPendingRebuild();
        PbrMaterialResources.beginFrame();
        VulkanWorldModule.beginFrame();
        RenderResourceLifecycle.releaseDisabledEffects();
    }

    /**
     * Before the level draw, with the camera's rotation on the pose stack and the projection the
     * level is drawn with, which this jitters in place. Returns true when a synthetic frame was
     * presented instead, so the level is not drawn.
     */
    public static boolean beforeLevel(PoseStack poseStack, Camera levelCamera, Matrix4f levelProjection) {
        if (isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()) return false;
        Minecraft mc = Minecraft.m_91087_();
        HotfixCaptureChecks.trace("before-level");
        camera = levelCamera;
        view.set(poseStack.m_85850_().m_252922_());
        if (TemporalFrameSystem.tryRenderSynthetic(mc, levelCamera, levelProjection, view)) return true;
        renderShadowPasses(mc, levelCamera, levelProjection);
        TemporalFrameSystem.beginRealFrame(mc);
        RenderTarget main = mc.m_91385_();
        boolean auto = SpatialSuperResolution.isEnabled() && ElarisConfig.CLIENT.upscalingAutoByFrameTime.get();
        SpatialSuperResolution.setFrameAllowed(!auto || QualityBudgetGuard.shouldUpscale(mc, main.f_83915_, main.f_83916_));
        RemainingOptimizationChecks.forceFgDestination();
        TemporalFrameSystem.prepareWorldDestination(mc);
        RemainingOptimizationChecks.worldDestination(mc);
        boolean lowResolution = SpatialSuperResolution.beginWorldRender(mc);
        budgetSample = auto;
        if (auto) QualityBudgetGuard.beginSample(lowResolution);
        RenderTarget world = mc.m_91385_();
        Matrix4f jittered = lowResolution && SpatialSuperResolution.mode().isTemporal()
                ? TemporalUpscaler.prepareProjection(mc, levelCamera, levelProjection, view, world.f_83915_, world.f_83916_)
                : AntiAliasingSystem.prepareProjection(mc, levelCamera, levelProjection, view);
        levelProjection.set(jittered);
        RenderSystem.setProjectionMatrix(levelProjection, RenderSystem.getVertexSorting());
        projection.set(levelProjection);
        beginWater(mc);
        ScreenSpaceEffects.beginFrame(mc, projection, view, levelCamera.m_90583_());
        GeometryMotionCapture.begin(world);
        // The single-pass shadowless capture rides on this level draw; the legacy pass is its fallback.
        if (shadowlessCaptureDirty && ElarisShaderFeatures.neoSkyCelestiaEnabled()
                && ElarisConfig.CLIENT.singleWorldShadowCapture.get() && SkyComponentCapture.eligible()) {
            SkyComponentCapture.request(INSTANCE, ElarisEngine::captureShadowlessScene, () -> shadowlessCaptureDirty = false, null);
        }
        levelFrame = true;
        return false;
    }

    /**
     * The high water's frame, with the level's projection and view: waves, bodies and caustics,
     * the underwater state and reflection input, then the planar reflection it resolves, drawn
     * before the level so the water of this frame reflects it. The planar reflection manager
     * becomes its reflection provider on the first frame.
     */
    private static void beginWater(Minecraft mc) {
        if (!planarReflections) {
            WaterHighRenderer.setReflectionProvider(PlanarReflectionManager.get());
            planarReflections = true;
        }
        WaterHighRenderer.beginFrame(mc);
        WaterHighRenderer.prepareWorld(mc, projection, view);
        WaterHighRenderer.resolveReflections();
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (!levelFrame || isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The world's fog is set up and the terrain is next.
            SkyComponentCapture.captureFog();
            SkyComponentCapture.begin(mc.m_91385_());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            WaterHighCaptureChecks.beforeWater();
            SodiumWorldRenderer world = ((WorldRendererExtended) mc.f_91060_).sodium$getWorldRenderer();
            ScreenSpaceEffects.resolveOpaque(mc.m_91385_(), world != null
                    && WaterSurfaceRenderer.hasVisibleWater(((SodiumWorldRendererAccessor) world).elaris$getRenderSectionManager()));
            if (ReleaseCaptureChecks.injectWaterFailure()) ElarisShaderFallbackState.disable(true);
            WaterSurfaceRenderer.renderSurface(mc, view, projection, camera.m_90583_());
            ReleaseCaptureChecks.waterMetrics(SharedPostResources.getWaterRenderColorTextureId());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            levelFrame = false;
            GeometryMotionCapture.finish();
            SkyComponentCapture.ensureReady();
            RenderTarget world = mc.m_91385_();
            PostEffectPipeline.apply(world, projection, view, camera.m_90583_());
            AntiAliasingSystem.apply(world);
            SpatialSuperResolution.finishRealFrame(mc);
            if (budgetSample) QualityBudgetGuard.endSample();
            TemporalFrameSystem.finishRealFrame(mc, camera, projection, view);
            HotfixCaptureChecks.trace("after-level");
        }
    }

    /**
     * After the level draw: redraws the shadowless scene when it is dirty and the sky light uses
     * it, unless the single-pass capture already did.
     */
    public static void afterLevelDraw() {
        if (isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass() || camera == null
                || !shadowlessCaptureDirty || !ElarisShaderFeatures.neoSkyCelestiaEnabled()) return;
        captureShadowlessScene();
    }

    /**
     * The legacy shadowless capture: the level drawn again into the capture target, at the main
     * target's size, as a shadow capture pass, so receivers draw without shadows.
     */
    private static void captureShadowlessScene() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        INSTANCE.ensureSkyCaptureTarget(main.f_83915_, main.f_83916_);
        renderCapturePass(INSTANCE.skyCaptureTarget, view, projection, false);
        shadowlessCaptureDirty = false;
    }

    /** The shadows the level draw samples: sun and moon maps, local light shadows, the vanilla volume. */
    private static void renderShadowPasses(Minecraft mc, Camera levelCamera, Matrix4f levelProjection) {
        CelestiaShadowEngine.get().renderShadowMaps(mc, levelCamera, view, levelProjection);
        ElarisGpuShadows.update(mc, levelCamera);
        GpuShadowVanilla.update(mc, levelCamera);
    }

    /**
     * Draws the level into target as a shadow capture pass (atlas: the GPU shadow atlas capture),
     * seen through pose (relative to the camera) and captureProjection, through the game's level
     * render so the per-draw hooks see the pass.
     */
    public static void renderCapturePass(RenderTarget target, Matrix4f pose, Matrix4f captureProjection, boolean atlas) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        Matrix4f mainProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(pose);
        shadowCapturePass = !atlas;
        gpuShadowAtlasCapturePass = atlas;
        ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(target);
        RenderSystem.setProjectionMatrix(captureProjection, sorting);
        try {
            mc.f_91060_.m_109599_(poseStack, mc.getPartialTick(), 0L, false, camera, mc.f_91063_, mc.f_91063_.m_109154_(),
                    new Matrix4f(captureProjection));
        } finally {
            shadowCapturePass = false;
            gpuShadowAtlasCapturePass = false;
            ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(main);
            RenderSystem.setProjectionMatrix(mainProjection, sorting);
            main.m_83947_(true);
        }
    }

    /** Before the hand and the held item are drawn over the world. */
    public static void beginHand() {
        HotfixCaptureChecks.trace("hand");
        TemporalFrameSystem.beginFirstPersonOverlay(Minecraft.m_91087_());
    }

    public static void endHand() {
        TemporalFrameSystem.endFirstPersonOverlay();
    }

    /** Before the swap: holds the frame until its presentation time while frames are generated. */
    public static void beforeSwap() {
        TemporalFrameSystem.pacePresentation();
    }

    public static void afterSwap() {
        TemporalFrameSystem.framePresented();
    }
}
