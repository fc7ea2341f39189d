/*
 * Runs screen-space ambient occlusion and screen-space reflections over the main scene each frame
 * and composites them back into the main render target. beginFrame must run first: it caches the
 * camera matrices, derives the frame time, decides whether last frame's temporal history can be
 * reused, and builds the toPrevious reprojection matrix. resolveOpaque then builds the depth
 * pyramid, calls renderAo and renderReflections, and draws the composite through a swap target.
 * All state is static and shared across these calls: each effect keeps ping-pong history targets
 * indexed by readIndex or aoReadIndex. A runtime failure inside an effect lowers its quality tier
 * through EffectQualityFallback and retries, while a failure in the composite path sets failed
 * until a config change clears it.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.material.MaterialSurfaceBuffer;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaLighting;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

public final class ScreenSpaceEffects {
   /**
    * Current-frame camera matrices and their inverses, filled by beginFrame and read by every
    * pass; they are only meaningful while matricesValid is true.
    */
   private static final Matrix4f projection = new Matrix4f();
   private static final Matrix4f inverse = new Matrix4f();
   private static final Matrix4f view = new Matrix4f();
   private static final Matrix4f inverseView = new Matrix4f();

   /**
    * Last frame's projection and view, compared against the new ones to decide history reuse.
    * previousInverse is copied from inverse only after the passes run, so during renderAo and
    * renderReflections it still holds the prior frame's inverse projection.
    */
   private static final Matrix4f previousProjection = new Matrix4f();
   private static final Matrix4f previousView = new Matrix4f();
   private static final Matrix4f previousInverse = new Matrix4f();
   /**
    * Maps current clip space to last frame's clip space for the temporal passes; it is the
    * identity when history cannot be reused.
    */
   private static final Matrix4f toPrevious = new Matrix4f();
   private static ClientLevel previousLevel;
   private static Vec3 previousPosition;
   /**
    * Size-dependent render targets, reallocated whenever the computed width, height or quality
    * tier no longer matches, and released by destroyAo or destroyReflections.
    */
   private static EffectTarget aoRaw, aoFiltered, reflectionRaw, aoPositionDepth;
   private static MrtTarget aoRawTarget;
   /**
    * Reflection ping-pong buffers: readIndex selects the one read this frame and 1 - readIndex the
    * one written. They exist only at HIGH quality.
    */
   private static final EffectTarget[] history = new EffectTarget[2];
   /**
    * Slot 0 is used alone when metadata is drawn by a separate pass; both slots serve as the
    * second attachment of reflectionHistoryTargets when mergedMetadata is true.
    */
   private static final EffectTarget[] reflectionMetadata = new EffectTarget[2];
   private static final MrtTarget[] reflectionHistoryTargets = new MrtTarget[2];
   private static boolean mergedMetadata, reflectionHasDepth;
   private static ElarisConfig.EffectQuality lastReflectionQuality;
   /**
    * readIndex is flipped after each reflection temporal pass; previousWidth and previousHeight
    * hold the main target fields of the previous frame for the history check.
    */
   private static int readIndex, previousWidth, previousHeight;
   private static int aoReadIndex, frameIndex;
   /**
    * AO ping-pong buffers, allocated only at HIGH quality and indexed by aoReadIndex in the same
    * way as history.
    */
   private static final EffectTarget[] aoHistory = new EffectTarget[2];
   private static boolean aoHistoryValid;
   private static ElarisConfig.EffectQuality lastAoQuality;
   /**
    * Seconds since the previous frame, clamped to 0.25 and defaulting to 1/60 on the first frame;
    * it drives the temporal blend weights.
    */
   private static float frameSeconds = 1f / 60f;
   private static final EffectQualityFallback.Feature AO_FEATURE = EffectQualityFallback.Feature.GTAO;
   private static long previousTime;
   /**
    * historyValid and aoHistoryValid mean each buffer holds a written result; historyUsable means
    * the camera and target have not changed enough to reproject it; failed stays set until an
    * onConfigChanged overload clears it.
    */
   private static boolean processed, depthPrepared, historyValid, historyUsable, failed, matricesValid;

   private ScreenSpaceEffects() {
   }

   /**
    * AO runs only while the config toggle is on and the fallback has not fully disabled GTAO.
    */
   public static boolean aoEnabled() {
      return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.gtaoEnabled)
            && !EffectQualityFallback.disabled(AO_FEATURE);
   }

   /**
    * True only after resolveOpaque has built a usable depth pyramid this frame; beginFrame resets
    * it.
    */
   public static boolean depthReady() {
      return depthPrepared && ScreenDepthPyramid.texture() > 0;
   }

   /**
    * Must precede resolveOpaque each frame; it resets processed so the effects run at most once
    * per frame.
    */
   public static void beginFrame(Minecraft mc, Matrix4f projectionMatrix, Matrix4f viewMatrix, Vec3 camera) {
      WaterSurfaceRenderer.beginFrame();
      // After a composite failure, setup is skipped and only the material buffer is released, so
      // the effects stay off; the flags are cleared so depthReady reports false.
      if (failed) {
         MaterialSurfaceBuffer.release();
         depthPrepared = false;
         processed = false;
         return;
      }
      MaterialSurfaceBuffer.beginFrame();
      matricesValid = false;
      depthPrepared = false;
      processed = false;
      // Non-finite input matrices leave matricesValid false so resolveOpaque skips all passes, and
      // every history flag is dropped so the next good frame does not blend stale data.
      if (!projectionMatrix.isFinite() || !viewMatrix.isFinite()) {
         historyUsable = false;
         aoHistoryValid = false;
         historyValid = false;
         return;
      }

      projection.set(projectionMatrix);
      inverse.set(projectionMatrix).invert();
      view.set(viewMatrix);
      inverseView.set(viewMatrix).invert();
      // A singular matrix produces a non-finite inverse and is handled the same way as non-finite
      // input.
      if (!inverse.isFinite() || !inverseView.isFinite()) {
         historyUsable = false;
         aoHistoryValid = false;
         historyValid = false;
         return;
      }
      matricesValid = true;
      long now = System.nanoTime();
      RenderTarget main = mc.m_91385_();
      // Worked example: frames 40 ms apart give 0.04 s; a 1 s stall is clamped to 0.25 s; with
      // previousTime 0, as after release, the value is 1/60.
      frameSeconds = previousTime == 0 ? 1f / 60f : Math.min(0.25f, (now - previousTime) * 1.0e-9f);
      frameIndex++;
      // History is reusable only if a buffer holds data, the level object is the same, under 250
      // ms have passed, m_82557_ between the old and new camera positions is under 4.0, the target
      // fields match, the projection terms m00 and m11 differ by under 0.01, and the view terms
      // m02 and m12 differ by under 0.2; otherwise the temporal passes get HistoryValid 0.
      historyUsable = (historyValid || aoHistoryValid) && previousLevel == mc.f_91073_ && previousPosition != null
            && now - previousTime < 250_000_000L && previousPosition.m_82557_(camera) < 4.0
            && previousWidth == main.f_83915_ && previousHeight == main.f_83916_
            && Math.abs(previousProjection.m00() - projectionMatrix.m00()) < 0.01
            && Math.abs(previousProjection.m11() - projectionMatrix.m11()) < 0.01
            && Math.abs(previousView.m02() - viewMatrix.m02()) < 0.2
            && Math.abs(previousView.m12() - viewMatrix.m12()) < 0.2;
      // Read right to left: inverse(projection * view) takes a clip position to a camera-relative
      // position, the translation by camera minus previousPosition re-bases it on last frame's
      // camera, and previousView and previousProjection bring it into last frame's clip space. It
      // must run before previousProjection and previousView are overwritten below.
      if (historyUsable) {
         // Reprojects current clip space into the previous frame's clip space.
         toPrevious.set(previousProjection).mul(previousView)
               .translate((float) (camera.f_82479_ - previousPosition.f_82479_),
                     (float) (camera.f_82480_ - previousPosition.f_82480_),
                     (float) (camera.f_82481_ - previousPosition.f_82481_))
               .mul(new Matrix4f(projection).mul(view).invert());
      } else {
         // Identity makes the temporal shaders sample the same pixel; HistoryValid is 0 in this
         // case anyway.
         toPrevious.identity();
      }
      // Stored after the reprojection matrix is built, so the next frame compares against and
      // reprojects from this frame.
      previousProjection.set(projectionMatrix);
      previousView.set(viewMatrix);
      previousLevel = mc.f_91073_;
      previousPosition = camera;
      previousTime = now;
      previousWidth = main.f_83915_;
      previousHeight = main.f_83916_;

      // Targets of disabled effects are freed here rather than kept alive while unused.
      if (!aoEnabled()) {
         destroyAo();
      }
      if (!MaterialSurfaceBuffer.requested()) {
         destroyReflections();
      }
      // Water SSR counts as a depth pyramid consumer even though no reflection target is used for
      // it here.
      boolean waterConfigured = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
            && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterSsrEnabled)
            && !EffectQualityFallback.disabled(EffectQualityFallback.Feature.SSR);
      // The depth pyramid is released only when no consumer is left among AO, material reflections
      // and water SSR.
      if (!aoEnabled() && !MaterialSurfaceBuffer.requested() && !waterConfigured) {
         ScreenDepthPyramid.release();
      }
   }

   public static void resolveOpaque(RenderTarget main, boolean visibleWater) {
      // Wraps the implementation so the profiler span is closed even when resolveOpaqueImpl throws
      // or returns early.
      long profile = RenderPassProfiler.begin("screen-effects");
      try {
         resolveOpaqueImpl(main, visibleWater);
      } finally {
         RenderPassProfiler.end(profile);
      }
   }

   private static void resolveOpaqueImpl(RenderTarget main, boolean visibleWater) {
      // Skipped during planar reflection and shadow capture passes.
      if (processed || failed || PlanarReflectionManager.isRenderingWorldPass()
            || ElarisEngine.isAnyShadowCapturePass() || CelestiaShadowEngine.get().isRebuildingShadowMap()) {
         return;
      }
      // Set before the matrix check, so a frame with invalid matrices still closes the material
      // capture once, and later calls in the same frame return at the guard above.
      processed = true;
      MaterialSurfaceBuffer.endCapture();

      // Invalid matrices from beginFrame end the frame here, after the material capture has been
      // closed.
      if (!matricesValid) {
         return;
      }
      boolean ao = aoEnabled();
      boolean reflection = MaterialSurfaceBuffer.requested() && MaterialSurfaceBuffer.ready();
      // Water needs SSR only when water is visible this frame and water SSR is on; the broader
      // waterEnabled check is done in beginFrame.
      boolean water = visibleWater && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterSsrEnabled);
      // With nothing to render, the GL state is left untouched.
      if (!ao && !reflection && !water) {
         return;
      }
      // Full-screen effects are intentionally isolated from unrelated GL state.
      boolean scissor = GL30.glIsEnabled(GL30.GL_SCISSOR_TEST);
      // Blend is not changed here, but it is captured so the finally block can restore it after
      // the passes.
      boolean blend = GL30.glIsEnabled(GL30.GL_BLEND);
      boolean srgb = GL30.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
      // Scissor and framebuffer sRGB are switched off for the passes and switched back on in
      // finally only if they were on.
      if (scissor) {
         GL30.glDisable(GL30.GL_SCISSOR_TEST);
      }
      if (srgb) {
         GL30.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
      }
      try (FullscreenPass.Batch passes = FullscreenPass.beginBatch()) {
         // The SSR tier is read here, before renderReflections, to size the depth pyramid;
         // renderReflections reads it again and may lower it further.
         ElarisConfig.EffectQuality quality = EffectQualityFallback.effective(
               EffectQualityFallback.Feature.SSR, ElarisConfig.CLIENT.reflectionQuality.get());
         // With only water visible at MINIMUM SSR quality, this condition is false, and no
         // pyramid, pass or composite runs this frame.
         if (ao || reflection || quality != ElarisConfig.EffectQuality.MINIMUM) {
            try {
               // Extra depth levels are requested only when a reflection or water trace will read
               // them; AO alone gets 0 from this call.
               depthPrepared = ScreenDepthPyramid.build(main,
                     reflection || water ? EffectQualitySettings.reflectionDepthLevels(quality) : 0);
            } catch (RuntimeException failure) {
               ScreenDepthPyramid.release();
               EffectQualityFallback.lower(EffectQualityFallback.Feature.SSR, quality,
                     "depth hierarchy: " + failure);
               depthPrepared = ScreenDepthPyramid.build(main, 0);
            }
            // Without depth none of the passes can run; the early return still goes through the
            // finally block that restores GL state.
            if (!depthPrepared) {
               return;
            }
            int aoTexture = 0;
            int reflectionTexture = 0;
            if (ao) {
               aoTexture = renderAo(main);
            }
            if (reflection) {
               reflectionTexture = renderReflections(main);
            } else {
               historyValid = false;
            }

            // Copied only after the passes, so they still saw the previous frame's inverse
            // projection through previousInverse.
            previousInverse.set(inverse);
            ShaderInstance composite = ShaderManager.getScreenLightingCompositeShader();
            // The composite is skipped when its shader is missing or when neither effect produced
            // a texture, for example when AO and SSR are both fully disabled by fallbacks.
            if (composite == null || (aoTexture <= 0 && reflectionTexture <= 0)) {
               return;
            }
            int scene = main.m_83975_();
            composite.m_173350_("SceneSampler", scene);
            composite.m_173350_("DepthSampler", ScreenDepthPyramid.texture());
            // Missing inputs are bound to the scene texture so every sampler has a valid texture;
            // UseAo, UseReflection and HasNormals tell the shader which ones are real.
            composite.m_173350_("AoSampler", aoTexture > 0 ? aoTexture : scene);
            composite.m_173350_("ReflectionSampler", reflectionTexture > 0 ? reflectionTexture : scene);
            composite.m_173350_("NormalSampler", MaterialSurfaceBuffer.normalsReady() ? MaterialSurfaceBuffer.normals() : scene);
            composite.m_173350_("MaterialSampler", MaterialSurfaceBuffer.ready() ? MaterialSurfaceBuffer.reflection() : scene);
            ScreenEffectUniforms.matrix(composite, "InverseProjection", inverse);
            // Falls back to 1 by 1 when a target is absent, so the uniform is never left unset.
            ScreenEffectUniforms.pair(composite, "AoSize", aoRaw != null ? aoRaw.f_83915_ : 1f, aoRaw != null ? aoRaw.f_83916_ : 1f);
            ScreenEffectUniforms.pair(composite, "ReflectionSize", reflectionRaw != null ? reflectionRaw.f_83915_ : 1f,
                  reflectionRaw != null ? reflectionRaw.f_83916_ : 1f);
            ScreenEffectUniforms.matrix(composite, "ViewMatrix", view);
            ScreenEffectUniforms.pair(composite, "SourceSize", main.f_83915_, main.f_83916_);
            // Passes the ordinal of the AO tier last allocated, or 0 when the AO targets are gone.
            ScreenEffectUniforms.integer(composite, "AoQuality", lastAoQuality != null ? lastAoQuality.ordinal() : 0);
            ScreenEffectUniforms.integer(composite, "UseAo", aoTexture > 0 ? 1 : 0);
            ScreenEffectUniforms.integer(composite, "UseReflection", reflectionTexture > 0 ? 1 : 0);
            ScreenEffectUniforms.integer(composite, "HasNormals", MaterialSurfaceBuffer.normalsReady() ? 1 : 0);
            ScreenEffectUniforms.integer(composite, "ReflectionHasDepth", reflectionHasDepth ? 1 : 0);
            // The composite samples the scene it replaces; draw into a separate swap target.
            FullscreenPass.draw(composite, PostProcessSwapChain.begin(main));
            PostProcessSwapChain.commit(main);
         }
      } catch (RuntimeException error) {
         // Any runtime error in the passes or the composite disables the whole effect chain;
         // beginFrame then skips its setup each frame until onConfigChanged clears failed.
         failed = true;
         release();
         LogUtils.getLogger().warn("Elaris screen-space effects failed; keeping ordinary scene rendering", error);
      } finally {
         if (scissor) {
            GL30.glEnable(GL30.GL_SCISSOR_TEST);
         }
         if (srgb) {
            GL30.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
         }
         if (blend) {
            RenderSystem.enableBlend();
         } else {
            RenderSystem.disableBlend();
         }
         // Runs on every path, including early returns and failures, after the saved GL state has
         // been restored.
         main.m_83947_(true);
      }
   }

   /**
    * Returns the texture holding this frame's reflections, or 0 when SSR is disabled. The result
    * is the raw trace below HIGH and the temporally filtered history at HIGH.
    */
   private static int renderReflections(RenderTarget main) {
      EffectQualityFallback.Feature feature = EffectQualityFallback.Feature.SSR;
      // Reset up front so a disabled or failed trace never tells the composite that reflection
      // depth is available.
      reflectionHasDepth = false;
      if (EffectQualityFallback.disabled(feature)) {
         return 0;
      }
      ElarisConfig.EffectQuality quality = EffectQualityFallback.effective(
            feature, ElarisConfig.CLIENT.reflectionQuality.get());
      try {
         // MINIMUM uses the cheap trace shader; every other tier uses the quality shader.
         ShaderInstance shader = quality == ElarisConfig.EffectQuality.MINIMUM
               ? ShaderManager.getMaterialSsrShader()
               : ShaderManager.getMaterialSsrQualityShader();
         // HIGH also needs the history and metadata shaders. A missing one lowers the tier, frees
         // all reflection targets and re-enters with whatever tier effective now reports.
         if (shader == null || (quality == ElarisConfig.EffectQuality.HIGH
               && (ShaderManager.getReflectionQualityHistoryShader() == null
               || ShaderManager.getReflectionMetadataShader() == null))) {
            EffectQualityFallback.lower(feature, quality, "SSR shader missing/compilation failed");
            destroyReflections();
            return renderReflections(main);
         }
         // Worked example: a main target field of 1920 with a reflection scale of 0.5 gives 960;
         // Math.max keeps at least one pixel for any tiny scale.
         int w = Math.max(1, Math.round(main.f_83915_ * EffectQualitySettings.reflectionScale(quality)));
         int h = Math.max(1, Math.round(main.f_83916_ * EffectQualitySettings.reflectionScale(quality)));
         // A size or tier change frees the raw target and all history, so history buffers are
         // always created at the current w and h.
         if (reflectionRaw == null || reflectionRaw.f_83915_ != w || reflectionRaw.f_83916_ != h
               || lastReflectionQuality != quality) {
            destroyReflections();
            reflectionRaw = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
            lastReflectionQuality = quality;
         }
         shader.m_173350_("SceneSampler", main.m_83975_());
         shader.m_173350_("DepthSampler", ScreenDepthPyramid.texture());
         shader.m_173350_("NormalSampler", MaterialSurfaceBuffer.normals());
         shader.m_173350_("MaterialSampler", MaterialSurfaceBuffer.reflection());
         ScreenEffectUniforms.matrix(shader, "Projection", projection);
         ScreenEffectUniforms.matrix(shader, "InverseProjection", inverse);
         ScreenEffectUniforms.matrix(shader, "ViewMatrix", view);
         ScreenEffectUniforms.matrix(shader, "InverseView", inverseView);
         ScreenEffectUniforms.pair(shader, "SceneSize", main.f_83915_, main.f_83916_);
         ScreenEffectUniforms.integer(shader, "TraceSteps", EffectQualitySettings.reflectionSteps(quality));
         ScreenEffectUniforms.integer(shader, "TraceRefinement", EffectQualitySettings.reflectionRefinement(quality));
         ScreenEffectUniforms.integer(shader, "DepthLevels", ScreenDepthPyramid.maxLevel());
         // Ambient sky and ground colours come from the frame's lighting state when it is enabled,
         // otherwise from the fixed fallback colours below.
         CelestiaLighting.State lighting = CelestiaFrameCache.lighting(Minecraft.m_91087_().f_91073_,
               Minecraft.m_91087_().getPartialTick());
         if (lighting.enabled()) {
            Vector3f sky = lighting.skyAmbientColor(), ground = lighting.groundAmbientColor();
            shader.m_173348_("SkyColor").m_5889_(sky.x, sky.y, sky.z);
            shader.m_173348_("GroundColor").m_5889_(ground.x, ground.y, ground.z);
         } else {
            shader.m_173348_("SkyColor").m_5889_(0.45f, 0.65f, 0.95f);
            shader.m_173348_("GroundColor").m_5889_(0.25f, 0.22f, 0.18f);
         }
         ScreenEffectUniforms.integer(shader, "Quality", quality.ordinal());
         int sky = ElarisSkyRenderer.getReflectionCacheTextureId();
         // HasSkyCache is 0 when ElarisSkyRenderer has no cache texture id.
         ScreenEffectUniforms.integer(shader, "HasSkyCache", sky > 0 ? 1 : 0);
         // Only tiers above MINIMUM bind the sky cube map, on sampler unit 10, for the draw; the
         // binding is closed when the try block ends.
         if (quality == ElarisConfig.EffectQuality.MINIMUM) {
            FullscreenPass.draw(shader, reflectionRaw);
         } else {
            try (CubeSamplerBinding cube = new CubeSamplerBinding(10)) {
               FullscreenPass.draw(shader, reflectionRaw, false, () -> cube.bind(shader, "SkyCache", sky));
            }
         }
         int reflectionTexture = reflectionRaw.m_83975_();
         ShaderInstance temporal = ShaderManager.getReflectionQualityHistoryShader();
         // Temporal accumulation runs only at HIGH; a missing temporal shader drops to the else
         // branch and frees history.
         if (quality == ElarisConfig.EffectQuality.HIGH && temporal != null) {
            // History targets are created lazily on the first HIGH frame after destroyHistory;
            // historyUsable is cleared so that frame does not blend uninitialised contents.
            if (history[0] == null) {
               history[0] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
               history[1] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
               reflectionMetadata[0] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
               historyUsable = false;
               // Metadata is written alongside history in one MRT pass only on these GPU families.
               String gpu = GL30.glGetString(GL30.GL_RENDERER).toLowerCase(Locale.ROOT);
               mergedMetadata = gpu.contains("geforce rtx") || gpu.contains("radeon rx") || gpu.contains("arc");
               if (mergedMetadata) {
                  // If building the MRT targets fails, the partly built targets and metadata slot
                  // 1 are freed and mergedMetadata goes false, so metadata falls back to the
                  // separate pass into slot 0.
                  try {
                     reflectionMetadata[1] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
                     for (int i = 0; i < 2; i++) {
                        // Each MrtTarget writes history[i] and reflectionMetadata[i] together, so
                        // the written pair always shares one index.
                        reflectionHistoryTargets[i] = new MrtTarget(w, h,
                              history[i].m_83975_(), 0, reflectionMetadata[i].m_83975_(), 1, 0);
                     }
                  } catch (RuntimeException failure) {
                     for (int i = 0; i < 2; i++) {
                        if (reflectionHistoryTargets[i] != null) {
                           reflectionHistoryTargets[i].close();
                        }
                        reflectionHistoryTargets[i] = null;
                     }
                     if (reflectionMetadata[1] != null) {
                        reflectionMetadata[1].m_83930_();
                     }
                     reflectionMetadata[1] = null;
                     mergedMetadata = false;
                  }
               }
            }
            // Ping-pong: history[readIndex] holds last frame's result and is read, while the other
            // buffer is written, so no texture is sampled while it is being drawn to.
            EffectTarget next = history[1 - readIndex];
            temporal.m_173350_("CurrentSampler", reflectionTexture);
            temporal.m_173350_("HistorySampler", history[readIndex].m_83975_());
            temporal.m_173350_("DepthSampler", ScreenDepthPyramid.texture());
            ScreenEffectUniforms.matrix(temporal, "ToPrevious", toPrevious);
            ScreenEffectUniforms.matrix(temporal, "InverseProjection", inverse);
            ScreenEffectUniforms.matrix(temporal, "PreviousInverseProjection", previousInverse);
            // In merged mode, last frame's metadata is read from the read slot; otherwise slot 0
            // still holds the metadata that the separate pass drew in the previous frame.
            temporal.m_173350_("MetadataSampler", reflectionMetadata[mergedMetadata ? readIndex : 0].m_83975_());
            temporal.m_173350_("NormalSampler", MaterialSurfaceBuffer.normals());
            temporal.m_173350_("MaterialSampler", MaterialSurfaceBuffer.reflection());
            ScreenEffectUniforms.integer(temporal, "WriteMetadata", mergedMetadata ? 1 : 0);
            // Frame-rate independent blend: at 60 fps, exp(-0.01667 / 0.08) is about 0.81; at 144
            // fps it would be about 0.92 and is capped at 0.9.
            ScreenEffectUniforms.scalar(temporal, "HistoryWeight",
                  Math.min(0.9f, (float) Math.exp(-frameSeconds / 0.08f)));
            ScreenEffectUniforms.pair(temporal, "TargetSize", w, h);
            // Blending needs both that the camera allows reprojection and that a previous HIGH
            // pass wrote the buffer.
            ScreenEffectUniforms.integer(temporal, "HistoryValid", historyUsable && historyValid ? 1 : 0);
            FullscreenPass.draw(temporal, mergedMetadata ? reflectionHistoryTargets[1 - readIndex] : next);
            // Flipped after the draw so the next frame reads the buffer just written, which is
            // also the texture returned.
            readIndex = 1 - readIndex;
            reflectionTexture = next.m_83975_();
            reflectionHasDepth = true;
            historyValid = true;
            // Without MRT support, metadata is drawn afterwards into slot 0, ready for the next
            // frame's temporal pass.
            if (!mergedMetadata) {
               ShaderInstance metadata = ShaderManager.getReflectionMetadataShader();
               metadata.m_173350_("NormalSampler", MaterialSurfaceBuffer.normals());
               metadata.m_173350_("MaterialSampler", MaterialSurfaceBuffer.reflection());
               FullscreenPass.draw(metadata, reflectionMetadata[0]);
            }
         } else {
            // Do not retain a temporal history buffer after leaving HIGH.
            destroyHistory();
         }
         return reflectionTexture;
      } catch (RuntimeException failure) {
         destroyReflections();
         EffectQualityFallback.lower(feature, quality, failure.toString());
         return renderReflections(main);
      }
   }

   /**
    * Returns the texture holding this frame's filtered AO, or 0 when GTAO is disabled. The raw
    * GTAO pass is followed by a filter pass that also blends history at HIGH.
    */
   private static int renderAo(RenderTarget main) {
      if (EffectQualityFallback.disabled(AO_FEATURE)) {
         return 0;
      }
      ElarisConfig.EffectQuality quality = EffectQualityFallback.effective(
            AO_FEATURE, ElarisConfig.CLIENT.gtaoQuality.get());
      // Shaders are picked by tier: MINIMUM uses the GTAO and filter shaders, and every other tier
      // uses the quality and denoise shaders.
      ShaderInstance shader = quality == ElarisConfig.EffectQuality.MINIMUM
            ? ShaderManager.getGtaoShader() : ShaderManager.getGtaoQualityShader();
      ShaderInstance filter = quality == ElarisConfig.EffectQuality.MINIMUM
            ? ShaderManager.getGtaoFilterShader() : ShaderManager.getGtaoDenoiseShader();
      // A missing shader lowers the tier and re-enters; this check sits outside the try, so it
      // does not go through the catch below.
      if (shader == null || filter == null) {
         EffectQualityFallback.lower(AO_FEATURE, quality, "GTAO shader missing/compilation failed");
         destroyAo();
         return renderAo(main);
      }
      try {
      int w = Math.max(1, Math.round(main.f_83915_ * EffectQualitySettings.aoScale(quality)));
      int h = Math.max(1, Math.round(main.f_83916_ * EffectQualitySettings.aoScale(quality)));
      // A size or tier change rebuilds every AO target; destroyAo also clears aoHistoryValid, so a
      // new history is never blended with old contents.
      if (aoRaw == null || aoRaw.f_83915_ != w || aoRaw.f_83916_ != h || lastAoQuality != quality) {
         destroyAo();
         lastAoQuality = quality;
         // MINIMUM stores a single channel; higher tiers use RGBA16F.
         aoRaw = new EffectTarget(w, h,
               quality == ElarisConfig.EffectQuality.MINIMUM ? GL30.GL_R16F : GL30.GL_RGBA16F,
               quality == ElarisConfig.EffectQuality.MINIMUM ? GL30.GL_RED : GL30.GL_RGBA);
         // Attach a position-depth target only when the shader writes one as a second output.
         if (quality != ElarisConfig.EffectQuality.MINIMUM
               && ShaderQueryCache.output(shader, "PositionDepth") == 1
               && ShaderQueryCache.output(shader, "fragColor") == 0) {
            // If the second target cannot be created, both partial objects are freed and the pass
            // falls back to writing aoRaw alone.
            try {
               aoPositionDepth = new EffectTarget(w, h, GL30.GL_R32F, GL30.GL_RED);
               aoRawTarget = new MrtTarget(w, h, aoRaw.m_83975_(), 0, aoPositionDepth.m_83975_(), 1, 0);
            } catch (RuntimeException unavailable) {
               if (aoRawTarget != null) {
                  aoRawTarget.close();
               }
               aoRawTarget = null;
               if (aoPositionDepth != null) {
                  aoPositionDepth.m_83930_();
               }
               aoPositionDepth = null;
            }
         }
         // HIGH writes into the two history buffers instead of aoFiltered, so aoFiltered stays
         // null at HIGH.
         if (quality == ElarisConfig.EffectQuality.HIGH) {
            aoHistory[0] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
            aoHistory[1] = new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA);
         } else {
            aoFiltered = new EffectTarget(w, h,
                  quality == ElarisConfig.EffectQuality.MINIMUM ? GL30.GL_R16F : GL30.GL_RGBA16F,
                  quality == ElarisConfig.EffectQuality.MINIMUM ? GL30.GL_RED : GL30.GL_RGBA);
         }
      }
      shader.m_173350_("DepthSampler", ScreenDepthPyramid.texture());
      ScreenEffectUniforms.matrix(shader, "InverseProjection", inverse);
      ScreenEffectUniforms.matrix(shader, "Projection", projection);
      ScreenEffectUniforms.matrix(shader, "InverseView", inverseView);
      ScreenEffectUniforms.pair(shader, "SourceSize", main.f_83915_, main.f_83916_);
      ScreenEffectUniforms.integer(shader, "Directions", EffectQualitySettings.aoDirections(quality));
      ScreenEffectUniforms.integer(shader, "Steps", EffectQualitySettings.aoSteps(quality));
      // Temporal is set only at HIGH; FrameIndex increments on each beginFrame with valid
      // matrices, giving the shader a value that changes every frame.
      ScreenEffectUniforms.integer(shader, "Temporal", quality == ElarisConfig.EffectQuality.HIGH ? 1 : 0);
      ScreenEffectUniforms.integer(shader, "FrameIndex", frameIndex);
      ScreenEffectUniforms.scalar(shader, "Radius", quality == ElarisConfig.EffectQuality.MINIMUM ? 1.25f : 1.6f);
      // storedDepth is true only when the MRT target exists and the shader still reports
      // PositionDepth at output 1; otherwise the single-output target is drawn and the filter
      // reads depth from the pyramid.
      boolean storedDepth = aoRawTarget != null && ShaderQueryCache.output(shader, "PositionDepth") == 1;
      FullscreenPass.draw(shader, storedDepth ? aoRawTarget : aoRaw);

      filter.m_173350_("AoSampler", aoRaw.m_83975_());
      filter.m_173350_("DepthSampler", ScreenDepthPyramid.texture());
      filter.m_173350_("PositionDepthSampler", storedDepth
            ? aoPositionDepth.m_83975_() : ScreenDepthPyramid.texture());
      ScreenEffectUniforms.matrix(filter, "InverseProjection", inverse);
      ScreenEffectUniforms.matrix(filter, "InverseView", inverseView);
      ScreenEffectUniforms.matrix(filter, "ToPrevious", toPrevious);
      ScreenEffectUniforms.matrix(filter, "PreviousInverseProjection", previousInverse);
      ScreenEffectUniforms.pair(filter, "SourceSize", main.f_83915_, main.f_83916_);
      ScreenEffectUniforms.pair(filter, "AoSize", w, h);
      ScreenEffectUniforms.integer(filter, "FilterRadius", quality == ElarisConfig.EffectQuality.HIGH ? 2 : 1);
      ScreenEffectUniforms.integer(filter, "StoredDepthPositions", storedDepth ? 1 : 0);
      // Enabled per axis only when AO runs below full resolution on that axis.
      ScreenEffectUniforms.pair(filter, "PositionDepthTies",
            main.f_83915_ == w ? 0.0F : 1.0F, main.f_83916_ == h ? 0.0F : 1.0F);
      // AO history blends only at HIGH, when the previous buffer was written and the camera allows
      // reprojection.
      ScreenEffectUniforms.integer(filter, "HistoryValid",
            quality == ElarisConfig.EffectQuality.HIGH && aoHistoryValid && historyUsable ? 1 : 0);
      // At 60 fps, exp(-0.01667 / 0.12) is about 0.87; above roughly 135 fps the result exceeds
      // 0.94 and is capped there.
      ScreenEffectUniforms.scalar(filter, "HistoryWeight",
            Math.min(0.94f, (float) Math.exp(-frameSeconds / 0.12f)));
      // HIGH reads aoHistory[aoReadIndex], writes the other buffer, flips the index and returns
      // the buffer just written.
      if (quality == ElarisConfig.EffectQuality.HIGH) {
         filter.m_173350_("HistorySampler", aoHistory[aoReadIndex].m_83975_());
         EffectTarget next = aoHistory[1 - aoReadIndex];
         FullscreenPass.draw(filter, next);
         aoReadIndex = 1 - aoReadIndex;
         aoHistoryValid = true;
         return next.m_83975_();
      }
      // Below HIGH there is no history buffer, so aoRaw is bound to HistorySampler to fill the
      // sampler while HistoryValid is 0.
      filter.m_173350_("HistorySampler", aoRaw.m_83975_());
      FullscreenPass.draw(filter, aoFiltered);
      return aoFiltered.m_83975_();
      } catch (RuntimeException failure) {
         destroyAo();
         EffectQualityFallback.lower(AO_FEATURE, quality, failure.toString());
         return renderAo(main);
      }
   }

   /**
    * Full reset: release also forgets the previous frame, so the next beginFrame treats its frame
    * as the first.
    */
   public static void onConfigChanged() {
      // Releases all targets and clears the failure flag so effects are retried.
      release();
      failed = false;
   }

   /**
    * Selective reset: only the target groups flagged true are freed, but failed and all history
    * flags are cleared regardless.
    */
   public static void onConfigChanged(boolean aoTargets, boolean reflectionTargets, boolean materialTargets) {
      failed = false;
      // Temporal history is invalidated on any configuration change.
      historyUsable = false;
      historyValid = false;
      aoHistoryValid = false;
      if (aoTargets) {
         destroyAo();
      }
      if (reflectionTargets) {
         destroyReflections();
      }
      if (materialTargets) {
         MaterialSurfaceBuffer.release();
      }
   }

   /**
    * Frees every GPU resource this code owns and clears previousLevel, previousPosition and
    * previousTime, which makes historyUsable false and frameSeconds 1/60 on the next frame.
    */
   public static void release() {
      MaterialSurfaceBuffer.release();
      ScreenDepthPyramid.release();
      destroyAo();
      destroyReflections();
      previousLevel = null;
      previousPosition = null;
      previousTime = 0;
      depthPrepared = processed = false;
   }

   /**
    * Frees every AO target and resets aoReadIndex and lastAoQuality; the null lastAoQuality forces
    * renderAo to reallocate on its next call.
    */
   private static void destroyAo() {
      if (aoRawTarget != null) {
         aoRawTarget.close();
      }
      aoRawTarget = null;
      if (aoPositionDepth != null) {
         aoPositionDepth.m_83930_();
      }
      aoPositionDepth = null;
      if (aoRaw != null) {
         aoRaw.m_83930_();
      }
      if (aoFiltered != null) {
         aoFiltered.m_83930_();
      }
      aoFiltered = null;
      aoRaw = null;
      for (int i = 0; i < aoHistory.length; i++) {
         if (aoHistory[i] != null) {
            aoHistory[i].m_83930_();
         }
         aoHistory[i] = null;
      }
      aoHistoryValid = false;
      aoReadIndex = 0;
      lastAoQuality = null;
   }

   /**
    * Frees the reflection history, metadata and MRT targets and resets the ping-pong state, so the
    * next HIGH frame rebuilds them and checks the GPU renderer string again.
    */
   private static void destroyHistory() {
      for (int i = 0; i < 2; i++) {
         if (reflectionHistoryTargets[i] != null) {
            reflectionHistoryTargets[i].close();
         }
         reflectionHistoryTargets[i] = null;
         if (reflectionMetadata[i] != null) {
            reflectionMetadata[i].m_83930_();
         }
         reflectionMetadata[i] = null;
         if (history[i] != null) {
            history[i].m_83930_();
         }
         history[i] = null;
      }
      mergedMetadata = false;
      historyValid = false;
      readIndex = 0;
   }

   /**
    * Frees the raw reflection target and all history; the null lastReflectionQuality forces
    * reallocation on the next renderReflections call.
    */
   private static void destroyReflections() {
      if (reflectionRaw != null) {
         reflectionRaw.m_83930_();
      }
      reflectionRaw = null;
      lastReflectionQuality = null;
      reflectionHasDepth = false;
      destroyHistory();
   }
}
