/*
 * Draws synthetic frames between real ones. Each finished real world frame is copied into one of
 * two endpoint textures, and quarter-resolution motion fields are built between the older and
 * newer endpoint. On the next present, an interpolated image is drawn into the main target. Per
 * frame, callers are expected to use beginRealFrame, optionally prepareWorldDestination, then
 * finishRealFrame or abortRealFrame, and afterwards tryRenderSynthetic, pacePresentation and
 * framePresented. All state is static and shared between these calls. GpuCostRing timings and CPU
 * averages decide when presentation starts and stops, and a stop with cooldown blocks a restart
 * for RETRY_DELAY.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.mixin.MinecraftAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/** Temporal frame generation: interpolates synthetic frames between two captured real frames. */
public final class TemporalFrameSystem {

    /**
     * Age limit in System.nanoTime units (100 ms); an endpoint captured earlier than this is never
     * interpolated from.
     */
    private static final long MAX_ENDPOINT_AGE = 100_000_000L;
    /**
     * Cooldown (2 s) written into retryAfterNanos by stopPlayback(true); activation is refused
     * until it passes.
     */
    private static final long RETRY_DELAY = 2_000_000_000L;
    /**
     * Native CPU samples needed before presentation may start; at least 8 native GPU samples are
     * also required.
     */
    private static final int WARMUP_FRAMES = 16;

    /**
     * The two capture slots; newestIndex names the latest, and 1 - newestIndex is the older one
     * used as the interpolation start.
     */
    private static final Endpoint[] ENDPOINTS = {new Endpoint(), new Endpoint()};
    private static final GpuCostRing COSTS = new GpuCostRing();
    private static final FrameGenerationProbeSchedule PROBES = new FrameGenerationProbeSchedule();
    /**
     * Raw CPU time of the most recent native frame, unsmoothed, handed to the probe schedule.
     */
    private static double lastNativeCpuNanos;
    /**
     * Scratch matrices reused on every call so no per-frame allocation occurs; currentView also
     * feeds the overlay lighting setup.
     */
    private static final Matrix4f currentView = new Matrix4f();
    private static final Matrix4f reprojection = new Matrix4f();
    private static final Matrix4f skyReprojection = new Matrix4f();
    private static final Matrix4f translation = new Matrix4f();

    /**
     * Quarter-resolution RGBA32F targets: pairTarget holds the prepare pass output, flowA and
     * flowB the forward and reverse flow fields.
     */
    @Nullable private static TextureTarget pairTarget;
    @Nullable private static TextureTarget flowA;
    @Nullable private static TextureTarget flowB;
    /**
     * Identity of mc.f_91073_ when the endpoints were last filled; a different object forces
     * resetEndpoints.
     */
    @Nullable private static Object historyLevel;
    @Nullable private static Object measurementLevel;
    private static int measuredWidth;
    private static int measuredHeight;
    /**
     * -1 means no endpoint has been captured since the last reset.
     */
    private static int newestIndex = -1;
    private static boolean presentationActive;
    private static boolean pairReady;
    private static boolean syntheticPresented;
    private static boolean syntheticThisFrame;
    private static boolean firstPersonOverlayPass;
    private static boolean realFrameStarted;
    private static boolean realFrameWasActive;
    private static int nativeSamples;
    private static int nativeGpuSamples;
    private static int activeSamples;
    private static double nativeCpuNanos;
    private static double nativeGpuNanos;
    private static double activeWorldGpuNanos;
    private static double activeExtraGpuNanos;
    private static double activeCpuNanos;
    private static double syntheticGpuNanos;
    private static long realStartNanos;
    /**
     * Spacing of presents in nanoseconds; real frames are paced two periods apart, with one
     * synthetic frame between them.
     */
    private static long presentationPeriodNanos;
    private static long nextPresentationNanos;
    private static long retryAfterNanos;
    private static long lastWorldFinishNanos;
    private static int missedDeadlines;
    private static long lastSwapReturnNanos;
    private static long lastRealPresentationNanos;
    private static int swapWarmupFrames;
    private static int swapMissMask;
    /**
     * Output rate limit recomputed by updateDisplayCap at most once per second; 60 until the first
     * check.
     */
    private static int displayCap = 60;
    private static long nextDisplayCapCheck;
    private static long selectedMonitor;
    private static long lastFgUseNanos;
    /**
     * Non-null only while world rendering is redirected into an endpoint; it holds the real main
     * target that must be put back.
     */
    private static RenderTarget realNativeTarget;
    /**
     * Endpoint slot receiving the redirected world pass, or -1 when rendering goes to the main
     * target.
     */
    private static int directIndex = -1;
    /**
     * Short reason key shown by statusKey while presentation is inactive; stopPlayback(true)
     * copies it into lastStopReason.
     */
    private static String status = "warming";
    private static String lastStopReason = "none";
    private static long counterStart;
    private static int realCount;
    private static int generatedCount;
    private static int realRate;
    private static int generatedRate;

    /**
     * Converts each nanosecond average to milliseconds with two decimals, so 16_600_000 ns prints
     * as 16.60.
     */
    public static String timingDiagnostics() {
        return String.format(Locale.ROOT,
                "stop=%s native GPU/CPU=%.2f/%.2f active GPU/CPU=%.2f/%.2f extra=%.2f "
                        + "synthetic=%.2f period=%.2f ms",
                lastStopReason,
                nativeGpuNanos / 1_000_000.0, nativeCpuNanos / 1_000_000.0,
                activeWorldGpuNanos / 1_000_000.0, activeCpuNanos / 1_000_000.0,
                activeExtraGpuNanos / 1_000_000.0, syntheticGpuNanos / 1_000_000.0,
                presentationPeriodNanos / 1_000_000.0);
    }

    /**
     * "active" needs both an active presentation and a ready pair; otherwise the last recorded
     * status key is reported.
     */
    public static String statusKey() {
        if (!enabled()) return "off";
        return presentationActive && pairReady ? "active" : status;
    }

    public static int realFps() {
        return realRate;
    }

    public static int generatedFps() {
        return generatedRate;
    }

    /**
     * Rates are recomputed once at least a second has passed. Example: 90 real frames over 1.5 s
     * gives realRate 60. Both counters then restart from the current time.
     */
    private static void countFrame(boolean generated) {
        if (generated) generatedCount++;
        else realCount++;
        long now = System.nanoTime();
        if (counterStart == 0L) counterStart = now;
        if (now - counterStart >= 1_000_000_000L) {
            double seconds = (now - counterStart) / 1_000_000_000.0;
            realRate = (int) Math.round(realCount / seconds);
            generatedRate = (int) Math.round(generatedCount / seconds);
            realCount = generatedCount = 0;
            counterStart = now;
        }
    }

    private TemporalFrameSystem() {
    }

    /**
     * Any setting change discards measurements and playback; the GPU targets are freed only when
     * the feature is turned off.
     */
    public static void onConfigChanged() {
        invalidate();
        if (!enabled()) releaseTargets();
    }

    public static boolean isSyntheticThisFrame() {
        return syntheticThisFrame;
    }

    public static boolean isPresentationActive() {
        return presentationActive;
    }

    /**
     * Endpoints are counted at 8 bytes per pixel and the RGBA32F fields at 16 (four 4-byte
     * floats). A 1920x1080 endpoint gives 16,588,800 bytes, and a 480x270 field gives 2,073,600.
     */
    public static long estimatedBytes() {
        long bytes = 0L;
        for (Endpoint endpoint : ENDPOINTS) {
            if (endpoint.target != null) bytes += endpoint.target.f_83915_ * (long) endpoint.target.f_83916_ * 8L;
        }
        for (TextureTarget field : new TextureTarget[]{pairTarget, flowA, flowB}) {
            if (field != null) bytes += field.f_83915_ * (long) field.f_83916_ * 16L;
        }
        return bytes;
    }

    /**
     * True while world rendering is redirected into an endpoint, unless the spatial upscaler owns
     * the world pass.
     */
    public static boolean isWorldPassActive() {
        return realNativeTarget != null && !SpatialSuperResolution.isWorldPassActive();
    }

    /**
     * Frame generation does not change the output size, so the caller's value is returned
     * unchanged.
     */
    public static int outputWidth(int fallback) {
        return fallback;
    }

    public static int outputHeight(int fallback) {
        return fallback;
    }

    /**
     * Re-selects whichever world destination is current: the upscaler's when its pass is active,
     * otherwise the redirected endpoint.
     */
    public static void rebindWorldTarget() {
        if (SpatialSuperResolution.isWorldPassActive()) SpatialSuperResolution.rebindWorldTarget();
        else if (realNativeTarget != null && directIndex >= 0 && ENDPOINTS[directIndex].target != null) {
            ENDPOINTS[directIndex].target.m_83947_(true);
        }
    }

    /**
     * Marks a real frame as started only when the feature is enabled, mc.f_91073_ is set, no
     * screen is open and mc.m_91104_() is false. The probe schedule decides whether this frame is
     * timed; the sample kind is REAL during presentation and NATIVE otherwise. The method always
     * returns false.
     */
    public static boolean beginRealFrame(Minecraft mc) {
        syntheticThisFrame = false;
        realFrameStarted = enabled() && mc.f_91073_ != null && mc.f_91080_ == null && !mc.m_91104_();
        if (realFrameStarted) {
            realStartNanos = System.nanoTime();
            realFrameWasActive = presentationActive;
            if (PROBES.shouldMeasure(realStartNanos, realFrameWasActive,
                    nativeSamples >= WARMUP_FRAMES && nativeGpuSamples >= 8,
                    nativeGpuNanos, lastNativeCpuNanos, displayCap)) {
                COSTS.begin(realFrameWasActive ? GpuCostRing.REAL : GpuCostRing.NATIVE);
            }
        }
        return false;
    }

    public static void prepareWorldDestination(Minecraft mc) {
        if (!realFrameStarted || !presentationActive || realNativeTarget != null) return;
        RenderTarget main = mc.m_91385_();
        // Only redirect a bound main target without stencil and without extra colour attachments.
        if (main.isStencilEnabled() || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) return;
        // Colour attachments 1 to 3 must be empty; a redirect would lose anything drawn to them.
        for (int i = 1; i < 4; i++) {
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) != 0) return;
        }

        // A level change or size change rebuilds the targets to the main target's current size
        // before one is chosen.
        if (historyLevel != mc.f_91073_ || targetsMismatch(main)) {
            resetEndpoints();
            historyLevel = mc.f_91073_;
            ensureTargets(main.f_83915_, main.f_83916_);
        }
        // Never write over the endpoint required to interpolate this frame.
        directIndex = newestIndex < 0 ? 0 : 1 - newestIndex;
        realNativeTarget = main;
        TextureTarget target = ENDPOINTS[directIndex].target;
        ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(target);
        // The endpoint is cleared to transparent black before the world is drawn into it.
        target.m_83931_(0f, 0f, 0f, 0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
    }

    /**
     * Restores the real main target, then updates timing averages and decides whether to start,
     * keep or stop presentation. It then captures the frame into an endpoint and builds a flow
     * pair with the previous one. If a pair is ready, the older endpoint is copied to the
     * presentation target, so the shown real frame lags one step and the synthetic frame fits
     * between it and the fresh capture.
     */
    public static void finishRealFrame(Minecraft mc, Camera camera, Matrix4f projection, Matrix4f view) {
        if (!realFrameStarted) return;
        currentView.set(view);
        RenderTarget resolved = mc.m_91385_();
        // The image must end up in the real main target, even if the world was drawn into an
        // endpoint.
        RenderTarget presentation = realNativeTarget == null ? resolved : realNativeTarget;
        int renderedIndex = directIndex;
        // The original target is put back first, so any early return leaves the client pointing at
        // the real main target.
        if (realNativeTarget != null) ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(presentation);
        realNativeTarget = null;
        directIndex = -1;
        boolean managedPresentation = false;
        long now = System.nanoTime();
        // Clamped to at least 1 ns so averages never take a zero or negative sample.
        long realCpu = Math.max(1L, now - realStartNanos);
        countFrame(false);
        // Closes the query opened in beginRealFrame; if none was opened, end() does nothing.
        COSTS.end();
        try {
            // The CPU sample goes to the native or active average according to the state at
            // beginRealFrame, not the state now.
            if (!realFrameWasActive) {
                lastNativeCpuNanos = realCpu;
                nativeCpuNanos = average(nativeCpuNanos, realCpu);
                nativeSamples++;
            } else {
                activeCpuNanos = average(activeCpuNanos, realCpu);
            }
            // Invalid output or a paused or screen-covered client stops playback without a
            // cooldown.
            if (!enabled() || resolved == null || resolved.f_83915_ <= 0 || resolved.f_83916_ <= 0
                    || resolved.m_83980_() <= 0 || mc.f_91080_ != null || mc.m_91104_()) {
                stopPlayback(false);
                return;
            }
            updateDisplayCap(mc, now);
            // A real frame longer than 1.8 periods breaks pacing; with an 8 ms period, CPU time
            // above 14.4 ms stops playback.
            if (presentationActive && realCpu > presentationPeriodNanos * 1.8) {
                status = "cpu";
                stopPlayback(true);
                return;
            }

            // Active averages are trusted only after 4 active GPU samples; before that, native
            // costs drive the period.
            boolean active = presentationActive && activeSamples >= 4;
            double worldCost = active ? activeWorldGpuNanos : nativeGpuNanos;
            double cpuCost = active ? activeCpuNanos : nativeCpuNanos;
            // A period of 0 means the policy rejects frame generation for these costs.
            long period = FrameGenerationPolicy.presentationPeriod(worldCost, cpuCost, displayCap);
            if (!presentationActive) {
                // The first failing check sets the key. Example for "cap": costs of 16 ms give
                // 62.5 fps, which is at least 60 * 0.94 = 56.4, so the native rate already nearly
                // reaches the cap. Both costs under 4 ms give "fast".
                status = nativeSamples < WARMUP_FRAMES || nativeGpuSamples < 8 ? "warming"
                        : !COSTS.supported() ? "timer"
                        : !shadersAvailable() ? "shader"
                        : now < retryAfterNanos ? "retry"
                        : Math.max(worldCost, cpuCost) < 4_000_000.0 ? "fast"
                        : (1_000_000_000.0 / Math.max(1.0, Math.max(worldCost, cpuCost))) >= displayCap * 0.94 ? "cap"
                        : cpuCost > worldCost * 0.6 ? "cpu" : "budget";
                // While the quality guard is measuring, activation waits; the finally block still
                // restores the presentation target.
                if (ElarisConfig.CLIENT.upscalingAutoByFrameTime.get()
                        && QualityBudgetGuard.isMeasuring()) return;
                if (nativeSamples < WARMUP_FRAMES || nativeGpuSamples < 8 || now < retryAfterNanos || period == 0L
                        || !COSTS.supported() || !shadersAvailable()) {
                    return;
                }
                // Activation clears the active averages so they are rebuilt from frames rendered
                // in the new mode.
                presentationPeriodNanos = period;
                presentationActive = true;
                activeSamples = 0;
                activeCpuNanos = syntheticGpuNanos = activeExtraGpuNanos = activeWorldGpuNanos = 0.0;
                nextPresentationNanos = 0L;
            } else if (period == 0L) {
                status = cpuCost >= worldCost * 0.6 ? "cpu" : "budget";
                stopPlayback(true);
                return;
            }
            if (realFrameWasActive && activeSamples >= 4) {
                // The period moves 20% toward the new estimate each active frame; for example, 10
                // ms and 12 ms give 10.4 ms.
                presentationPeriodNanos = Math.round(presentationPeriodNanos * 0.8 + period * 0.2);
            }
            // EXTRA times the capture copy and pair building, which are added to the world cost in
            // the budget check.
            COSTS.begin(GpuCostRing.EXTRA);

            lastFgUseNanos = now;
            if (historyLevel != mc.f_91073_ || targetsMismatch(resolved)) {
                resetEndpoints();
                historyLevel = mc.f_91073_;
                ensureTargets(resolved.f_83915_, resolved.f_83916_);
            }
            Endpoint previous = newestIndex < 0 ? null : ENDPOINTS[newestIndex];
            // The previous endpoint is dropped if projection, fluid type or camera pose changed
            // too much, or if it is older than MAX_ENDPOINT_AGE, since flow between such frames
            // would be meaningless.
            if (previous != null && (!compatibleProjection(previous.projection, projection)
                    || previous.fluid != camera.m_167685_() || isCameraCut(previous, camera)
                    || now - previous.captureNanos > MAX_ENDPOINT_AGE)) {
                resetEndpoints();
                historyLevel = mc.f_91073_;
                previous = null;
            }

            // A redirected frame already lies in directIndex's slot; otherwise the non-newest
            // slot, or slot 0 after a reset, is overwritten.
            int writeIndex = renderedIndex >= 0 ? renderedIndex : newestIndex < 0 ? 0 : 1 - newestIndex;
            Endpoint fresh = ENDPOINTS[writeIndex];
            if (fresh.target == null) {
                stopPlayback(true);
                return;
            }
            // The copy is skipped when the world was rendered directly into this endpoint.
            if (resolved != fresh.target) copyColorAndDepth(resolved, fresh.target);
            fresh.capture(camera, projection, view, now);
            newestIndex = writeIndex;
            syntheticPresented = false;
            // A pair exists only when a still-valid previous endpoint remained and both flow
            // passes ran.
            pairReady = previous != null && buildPair(previous, fresh);

            if (pairReady) {
                copyColorAndDepth(previous.target, presentation);
                managedPresentation = true;
            } else if (resolved != presentation) {
                copyColorAndDepth(fresh.target, presentation);
                managedPresentation = true;
            }
        } finally {
            COSTS.end();
            realFrameStarted = false;
            lastWorldFinishNanos = System.nanoTime();
            // Runs on every exit path, including early returns and exceptions, so the resolved
            // image still reaches the presentation target when no branch copied it.
            if (!managedPresentation && resolved != null && presentation != null && resolved != presentation) {
                copyColorAndDepth(resolved, presentation);
            }
            if (presentation != null) presentation.m_83947_(true);
        }
    }

    /**
     * Undoes a started real frame: closes the query, restores the real main target (and the
     * upscaler's native target if its pass is active) and stops playback with cooldown.
     */
    public static void abortRealFrame(Minecraft mc) {
        if (!realFrameStarted) return;
        COSTS.end();
        realFrameStarted = false;
        if (realNativeTarget != null) {
            if (SpatialSuperResolution.isWorldPassActive()) SpatialSuperResolution.restoreNativeTarget(mc);
            ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(realNativeTarget);
            realNativeTarget.m_83947_(true);
            realNativeTarget = null;
            directIndex = -1;
        }
        stopPlayback(true);
    }

    /**
     * Draws one interpolated frame into the main target when a ready pair exists that has not been
     * shown yet. The same per-frame checks as finishRealFrame run first, and measurements are
     * reset if the level or size changed. Returns true only when a synthetic frame was drawn.
     */
    public static boolean tryRenderSynthetic(Minecraft mc, Camera camera, Matrix4f projection, Matrix4f view) {
        // A real frame that was never finished is aborted before a synthetic one is attempted.
        if (realFrameStarted) abortRealFrame(mc);
        syntheticThisFrame = false;
        currentView.set(view);
        validateMeasurementContext(mc);
        // Collects any finished GPU timings before budgets are evaluated.
        COSTS.poll();
        // Targets idle for more than 5 s while presentation is inactive are freed to return their
        // memory.
        if (!presentationActive && ENDPOINTS[0].target != null && System.nanoTime() - lastFgUseNanos > 5_000_000_000L) {
            releaseTargets();
        }
        if (!enabled() || mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91104_()) {
            stopPlayback(false);
            if (!enabled() || mc.f_91073_ == null) releaseTargets();
            return false;
        }
        // Each pair yields at most one synthetic frame; syntheticPresented is cleared again when
        // the next real frame is captured.
        if (!presentationActive || !pairReady || syntheticPresented || newestIndex < 0) return false;
        Endpoint newer = ENDPOINTS[newestIndex];
        Endpoint older = ENDPOINTS[1 - newestIndex];
        RenderTarget main = mc.m_91385_();
        long now = System.nanoTime();
        // The newer endpoint must still match the current level, size, fluid, projection and
        // camera pose, or the interpolation would show a stale view.
        if (historyLevel != mc.f_91073_ || main == null || targetsMismatch(main)
                || now - newer.captureNanos > MAX_ENDPOINT_AGE || newer.fluid != camera.m_167685_()
                || !compatibleProjection(newer.projection, projection) || isCameraCut(newer, camera)
                || !shadersAvailable()) {
            stopPlayback(false);
            return false;
        }
        // Once enough active samples exist, the combined real and synthetic GPU cost must fit the
        // period; otherwise playback stops with a "budget" cooldown.
        if (activeSamples >= 4 && syntheticGpuNanos > 0.0
                && !FrameGenerationPolicy.pairWithinBudget(activeWorldGpuNanos + activeExtraGpuNanos,
                syntheticGpuNanos, activeWorldGpuNanos, activeCpuNanos, presentationPeriodNanos)) {
            status = "budget";
            stopPlayback(true);
            return false;
        }

        COSTS.begin(GpuCostRing.SYNTHETIC);
        try {
            // The interpolation phase comes from the real interval estimate and the period, and is
            // clamped to 0..1 in renderIntermediate.
            if (!renderIntermediate(older, newer, main,
                    FrameGenerationPolicy.interpolationPhase(realIntervalEstimate(), presentationPeriodNanos))) {
                stopPlayback(true);
                return false;
            }
            syntheticPresented = true;
            syntheticThisFrame = true;
            countFrame(true);
            lastWorldFinishNanos = System.nanoTime();
            return true;
        } finally {
            COSTS.end();
            // The main target is re-selected even on failure, because the fullscreen pass drew
            // into it.
            main.m_83947_(true);
        }
    }

    /**
     * Sleeps until the next present deadline. A real frame is due two periods after the last real
     * present; a synthetic one is due at the policy's generated offset. Example: with an 8 ms
     * period, a real frame waits until 16 ms after the previous real swap. A deadline missed by
     * more than a third of the period counts as a miss, and three consecutive misses stop
     * playback.
     */
    public static void pacePresentation() {
        if (!presentationActive || !pairReady || presentationPeriodNanos <= 0L
                || Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91080_ != null
                || System.nanoTime() - lastWorldFinishNanos > 100_000_000L) {
            nextPresentationNanos = 0L;
            return;
        }
        long now = System.nanoTime();
        // Without a recorded real present there is no anchor for the deadline, so no waiting
        // happens.
        if (lastRealPresentationNanos == 0L) return;
        nextPresentationNanos = lastRealPresentationNanos + (syntheticThisFrame
                ? FrameGenerationPolicy.generatedOffset(realIntervalEstimate(), presentationPeriodNanos)
                : presentationPeriodNanos * 2L);
        long wait = nextPresentationNanos - now;
        if (wait > 0L) {
            // parkNanos may return early, so the remaining wait is recomputed until the deadline
            // or an interrupt.
            while (wait > 0L && !Thread.currentThread().isInterrupted()) {
                LockSupport.parkNanos(wait);
                wait = nextPresentationNanos - System.nanoTime();
            }
            missedDeadlines = 0;
        } else if (-wait > presentationPeriodNanos / 3L) {
            // The counter is reset by every on-time or slightly late frame, so only consecutive
            // large misses reach 3.
            if (++missedDeadlines >= 3) {
                status = "budget";
                stopPlayback(true);
            }
        } else {
            missedDeadlines = 0;
        }
    }

    /**
     * Estimates real frame time as the larger of GPU and CPU cost, using active figures once 4
     * active samples exist.
     */
    private static double realIntervalEstimate() {
        return activeSamples >= 4 ? Math.max(activeWorldGpuNanos + activeExtraGpuNanos, activeCpuNanos)
                : Math.max(nativeGpuNanos, nativeCpuNanos);
    }

    /**
     * Called after a swap; it watches the spacing of real presents. After 4 warm-up swaps, each
     * real interval above 2.6 periods (20.8 ms for an 8 ms period) sets a bit in an 8-bit history.
     * Three misses among the last eight real swaps stop playback with "cadence".
     */
    public static void framePresented() {
        long now = System.nanoTime();
        if (!presentationActive || !pairReady || presentationPeriodNanos <= 0L) {
            lastSwapReturnNanos = lastRealPresentationNanos = 0L;
            swapMissMask = swapWarmupFrames = 0;
            return;
        }
        if (!syntheticThisFrame && lastRealPresentationNanos != 0L) {
            long interval = now - lastRealPresentationNanos;
            // The first few real swaps are not counted as misses.
            if (swapWarmupFrames < 4) swapWarmupFrames++;
            else {
                boolean missed = interval > presentationPeriodNanos * 2.0 * 1.3;
                swapMissMask = ((swapMissMask << 1) | (missed ? 1 : 0)) & 0xFF;
                if (Integer.bitCount(swapMissMask) >= 3) {
                    status = "cadence";
                    stopPlayback(true);
                }
            }
        }
        // presentationActive is re-read because stopPlayback above may have just cleared it, and
        // the timestamps must then fall back to 0.
        if (!syntheticThisFrame) lastRealPresentationNanos = presentationActive ? now : 0L;
        lastSwapReturnNanos = presentationActive ? now : 0L;
    }

    /**
     * Resets colour, depth, blend, cull and shader colour on the main target before the
     * first-person overlay draws. It applies one of two Lighting setups, chosen by a flag read
     * from mc.f_91073_, using the view stored by the last frame call.
     */
    public static void beginFirstPersonOverlay(Minecraft mc) {
        firstPersonOverlayPass = false;
        if (!enabled() || mc.m_91385_() == null) return;
        firstPersonOverlayPass = true;
        RenderTarget main = mc.m_91385_();
        main.m_83947_(true);
        RenderSystem.viewport(0, 0, main.f_83917_, main.f_83918_);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._depthMask(true);
        GlStateManager._enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (mc.f_91073_ != null) {
            if (mc.f_91073_.m_104583_().m_108885_()) Lighting.m_252995_(currentView);
            else Lighting.m_252756_(currentView);
        }
    }

    public static void endFirstPersonOverlay() {
        firstPersonOverlayPass = false;
    }

    public static boolean isFirstPersonOverlayPass() {
        return firstPersonOverlayPass;
    }

    /**
     * Aborts a redirected frame first so the real main target is restored, then drops playback and
     * all measurements without a cooldown.
     */
    public static void invalidate() {
        if (realNativeTarget != null) abortRealFrame(Minecraft.m_91087_());
        COSTS.end();
        realFrameStarted = false;
        stopPlayback(false);
        syntheticThisFrame = false;
        firstPersonOverlayPass = false;
        resetMeasurements();
    }

    /**
     * Full teardown: frame state, all GPU targets and the timer query objects.
     */
    public static void releaseResources(Minecraft mc) {
        if (realFrameStarted) abortRealFrame(mc);
        invalidate();
        releaseTargets();
        COSTS.release();
    }

    /**
     * Marking the query ring stale makes results still in flight from before the reset get
     * discarded when polled.
     */
    private static void resetMeasurements() {
        activeSamples = nativeGpuSamples = nativeSamples = 0;
        status = "warming";
        counterStart = 0L;
        generatedRate = realRate = generatedCount = realCount = 0;
        lastNativeCpuNanos = 0.0;
        PROBES.reset();
        syntheticGpuNanos = activeCpuNanos = activeExtraGpuNanos = activeWorldGpuNanos = nativeGpuNanos = nativeCpuNanos = 0.0;
        nextDisplayCapCheck = retryAfterNanos = 0L;
        measurementLevel = null;
        measuredWidth = measuredHeight = 0;
        COSTS.markStale();
    }

    /**
     * Any change of level object or main target size (for example a window resize) invalidates all
     * timing, because old costs no longer apply.
     */
    private static void validateMeasurementContext(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int width = main == null ? 0 : main.f_83915_, height = main == null ? 0 : main.f_83916_;
        if (measurementLevel != mc.f_91073_ || measuredWidth != width || measuredHeight != height) {
            invalidate();
            measurementLevel = mc.f_91073_;
            measuredWidth = width;
            measuredHeight = height;
        }
    }

    private static boolean enabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.essFgEnabled);
    }

    private static boolean shadersAvailable() {
        return ShaderManager.getFgPrepareShader() != null && ShaderManager.getFgFlowShader() != null
                && ShaderManager.getFgInterpolateShader() != null;
    }

    /**
     * With cooldown, the current status becomes the recorded stop reason and a restart is blocked
     * for RETRY_DELAY; without it, activation may resume as soon as checks pass.
     */
    private static void stopPlayback(boolean cooldown) {
        if (cooldown) lastStopReason = status;
        presentationActive = false;
        nextPresentationNanos = presentationPeriodNanos = 0L;
        missedDeadlines = 0;
        lastSwapReturnNanos = lastRealPresentationNanos = 0L;
        swapMissMask = swapWarmupFrames = 0;
        resetEndpoints();
        if (cooldown) retryAfterNanos = System.nanoTime() + RETRY_DELAY;
    }

    private static void resetEndpoints() {
        newestIndex = -1;
        pairReady = syntheticPresented = false;
        historyLevel = null;
    }

    /**
     * Only slot 0 is checked, because ensureTargets always sizes both endpoints together.
     */
    private static boolean targetsMismatch(RenderTarget main) {
        return ENDPOINTS[0].target == null || ENDPOINTS[0].target.f_83915_ != main.f_83915_
                || ENDPOINTS[0].target.f_83916_ != main.f_83916_;
    }

    /**
     * Field size is width / 4 rounded up, at least 1. Example: 1920x1080 gives 480x270, and 1921
     * gives 481.
     */
    private static void ensureTargets(int width, int height) {
        for (Endpoint endpoint : ENDPOINTS) {
            endpoint.target = ensureTarget(endpoint.target, width, height, true, false);
        }
        int fieldWidth = Math.max(1, (width + 3) / 4);
        int fieldHeight = Math.max(1, (height + 3) / 4);
        pairTarget = ensureTarget(pairTarget, fieldWidth, fieldHeight, false, true);
        flowA = ensureTarget(flowA, fieldWidth, fieldHeight, false, true);
        flowB = ensureTarget(flowB, fieldWidth, fieldHeight, false, true);
    }

    /**
     * Creates or resizes a target to the given size. Float targets then get their texture
     * reallocated as RGBA32F with edge clamping, and the previously bound 2D texture is restored
     * afterwards. Linear filtering is set only when the size changed; a null target always counts
     * as resized.
     */
    private static TextureTarget ensureTarget(@Nullable TextureTarget target, int width, int height,
                                              boolean depth, boolean floatingPoint) {
        boolean resized = target == null || target.f_83915_ != width || target.f_83916_ != height;
        if (target == null) target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
        else if (resized) target.m_83941_(width, height, Minecraft.f_91002_);
        if (resized && floatingPoint) {
            int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.m_83975_());
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, height, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, binding);
        }
        if (resized) target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * The upscaler's output attachments are invalidated first, before the endpoint textures they
     * may reference are destroyed.
     */
    private static void releaseTargets() {
        TemporalUpscaler.invalidateOutputAttachments();
        for (Endpoint endpoint : ENDPOINTS) {
            if (endpoint.target != null) endpoint.target.m_83930_();
            endpoint.target = null;
        }
        if (pairTarget != null) pairTarget.m_83930_();
        if (flowA != null) flowA.m_83930_();
        if (flowB != null) flowB.m_83930_();
        pairTarget = flowA = flowB = null;
    }

    /**
     * The prepare shader samples colour and depth of both endpoints into pairTarget. The flow
     * shader then runs twice on that result: forward (older to newer, ReverseDirection 0) into
     * flowA, and reverse into flowB, each with its own reprojection. Returns false, leaving the
     * pair unusable, if a shader or field target is missing.
     */
    private static boolean buildPair(Endpoint older, Endpoint newer) {
        ShaderInstance prepare = ShaderManager.getFgPrepareShader();
        ShaderInstance flow = ShaderManager.getFgFlowShader();
        if (prepare == null || flow == null || pairTarget == null || flowA == null || flowB == null) return false;

        setEndpointSamplers(prepare, older, newer);
        set2f(prepare, "SourceTexelSize", 1f / older.target.f_83915_, 1f / older.target.f_83916_);
        FullscreenPass.draw(prepare, pairTarget);

        flow.m_173350_("PairSampler", pairTarget.m_83975_());
        set2f(flow, "FieldTexelSize", 1f / pairTarget.f_83915_, 1f / pairTarget.f_83916_);
        set1i(flow, "ReverseDirection", 0);
        setReprojection(flow, older, newer);
        FullscreenPass.draw(flow, flowA);

        set1i(flow, "ReverseDirection", 1);
        setReprojection(flow, newer, older);
        FullscreenPass.draw(flow, flowB);
        return true;
    }

    /**
     * Combines both endpoints and both flow fields at phase Alpha into the main target; returns
     * false if a shader or texture is missing.
     */
    private static boolean renderIntermediate(Endpoint older, Endpoint newer, RenderTarget main, float alpha) {
        ShaderInstance shader = ShaderManager.getFgInterpolateShader();
        if (shader == null || flowA == null || flowB == null
                || older.target == null || newer.target == null) return false;
        setEndpointSamplers(shader, older, newer);
        shader.m_173350_("FlowA", flowA.m_83975_());
        shader.m_173350_("FlowB", flowB.m_83975_());
        set2f(shader, "SourceTexelSize", 1f / older.target.f_83915_, 1f / older.target.f_83916_);
        set2f(shader, "FieldTexelSize", 1f / flowA.f_83915_, 1f / flowA.f_83916_);
        set1f(shader, "Alpha", Math.max(0f, Math.min(1f, alpha)));
        FullscreenPass.draw(shader, main, true);
        return true;
    }

    private static void setEndpointSamplers(ShaderInstance shader, Endpoint older, Endpoint newer) {
        shader.m_173350_("ColorA", older.target.m_83975_());
        shader.m_173350_("ColorB", newer.target.m_83975_());
        shader.m_173350_("DepthA", older.target.m_83980_());
        shader.m_173350_("DepthB", newer.target.m_83980_());
    }

    /**
     * Builds a matrix that takes source clip space back to world space, shifts it by the camera
     * offset between the captures, and projects it with the destination's view-projection. The sky
     * matrix leaves out the translation, so distant sky reprojects by rotation only.
     */
    private static void setReprojection(ShaderInstance shader, Endpoint source, Endpoint destination) {
        translation.identity().translation((float) (source.x - destination.x),
                (float) (source.y - destination.y), (float) (source.z - destination.z));
        reprojection.set(destination.viewProjection).mul(translation).mul(source.inverseViewProjection);
        skyReprojection.set(destination.viewProjection).mul(source.inverseViewProjection);
        setMatrix(shader, "EndpointReprojectionMat", reprojection);
        setMatrix(shader, "SkyReprojectionMat", skyReprojection);
    }

    /**
     * Compares squared values to avoid square roots; with a configured distance of 4, a move above
     * 16 squared units is a cut. Yaw and pitch differences are wrapped first, so yaws of 350 and
     * 10 differ by 20 degrees, not 340.
     */
    private static boolean isCameraCut(Endpoint endpoint, Camera camera) {
        Vec3 position = camera.m_90583_();
        double dx = position.f_82479_ - endpoint.x, dy = position.f_82480_ - endpoint.y, dz = position.f_82481_ - endpoint.z;
        double distance = ElarisConfig.CLIENT.tfrCameraCutDistance.get();
        float yaw = wrappedDegrees(camera.m_90590_() - endpoint.yaw);
        float pitch = wrappedDegrees(camera.m_90589_() - endpoint.pitch);
        double angle = ElarisConfig.CLIENT.tfrCameraCutAngle.get();
        return dx * dx + dy * dy + dz * dz > distance * distance || yaw * yaw + pitch * pitch > angle * angle;
    }

    /**
     * Java's % keeps the sign of the dividend, so both corrections are needed to land in [-180,
     * 180). Example: -340 becomes 20.
     */
    private static float wrappedDegrees(float value) {
        value %= 360f;
        if (value >= 180f) value -= 360f;
        if (value < -180f) value += 360f;
        return value;
    }

    /**
     * Nearest filtering is required, because OpenGL rejects depth blits with linear filtering.
     * Differing sizes are scaled by the blit.
     */
    private static void copyColorAndDepth(RenderTarget source, RenderTarget destination) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
        GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_,
                0, 0, destination.f_83915_, destination.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        destination.m_83947_(true);
    }

    /**
     * Runs at most once per second. A fullscreen window uses its own monitor; otherwise the
     * monitor with the largest window overlap wins, falling back to the primary monitor. Refresh
     * rates below 30 are raised to 30, and a missing video mode gives 60. A change of monitor or
     * cap clears pacing history so old deadlines are not judged against the new rate.
     */
    private static void updateDisplayCap(Minecraft mc, long now) {
        if (now < nextDisplayCapCheck) return;
        long monitor = GLFW.glfwGetWindowMonitor(mc.m_91268_().m_85439_());
        if (monitor == 0L) {
            monitor = GLFW.glfwGetPrimaryMonitor();
            PointerBuffer monitors = GLFW.glfwGetMonitors();
            long largest = 0L;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer px = stack.mallocInt(1), py = stack.mallocInt(1);
                IntBuffer sx = stack.mallocInt(1), sy = stack.mallocInt(1);
                GLFW.glfwGetWindowPos(mc.m_91268_().m_85439_(), px, py);
                GLFW.glfwGetWindowSize(mc.m_91268_().m_85439_(), sx, sy);
                IntBuffer mx = stack.mallocInt(1), my = stack.mallocInt(1);
                if (monitors != null) for (int i = 0; i < monitors.remaining(); i++) {
                    long candidate = monitors.get(i);
                    GLFWVidMode candidateMode = GLFW.glfwGetVideoMode(candidate);
                    if (candidateMode == null) continue;
                    GLFW.glfwGetMonitorPos(candidate, mx, my);
                    long overlap = ScreenIntersection.area(px.get(0), py.get(0), sx.get(0), sy.get(0), mx.get(0), my.get(0),
                            candidateMode.width(), candidateMode.height());
                    if (overlap > largest) { largest = overlap; monitor = candidate; }
                }
            }
        }
        GLFWVidMode mode = monitor == 0L ? null : GLFW.glfwGetVideoMode(monitor);
        int nativeRate = mode == null ? 60 : Math.max(30, mode.refreshRate());
        int cap = FrameGenerationPolicy.outputCap(nativeRate, mc.f_91066_.m_232035_().m_231551_(),
                mc.f_91066_.m_231817_().m_231551_());
        if (selectedMonitor != monitor || displayCap != cap) {
            lastRealPresentationNanos = lastSwapReturnNanos = nextPresentationNanos = 0L;
            swapMissMask = swapWarmupFrames = missedDeadlines = 0;
        }
        selectedMonitor = monitor;
        displayCap = cap;
        nextDisplayCapCheck = now + 1_000_000_000L;
    }

    /**
     * Exponential average with weight 0.1; the first positive sample seeds it. Example: 10 then 20
     * gives 11.
     */
    private static double average(double previous, double sample) {
        return previous <= 0.0 ? sample : previous * 0.9 + sample * 0.1;
    }

    /**
     * Focal scales must match per the policy, and m33 must agree (0 for a standard perspective
     * matrix, 1 for an orthographic one), so a switch between the two breaks the pair.
     */
    private static boolean compatibleProjection(Matrix4f before, Matrix4f after) {
        return before.isFinite() && after.isFinite()
                && FrameGenerationPolicy.compatibleFocalScale(before.m00(), before.m11(), after.m00(), after.m11())
                && Math.abs(before.m33() - after.m33()) < 0.01f;
    }

    /**
     * Uniforms the shader does not declare are skipped without error; the three helpers below do
     * the same.
     */
    private static void setMatrix(ShaderInstance shader, String name, Matrix4f value) {
        var uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5679_(value);
    }

    private static void set1i(ShaderInstance shader, String name, int value) {
        var uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_142617_(value);
    }

    private static void set1f(ShaderInstance shader, String name, float value) {
        var uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    private static void set2f(ShaderInstance shader, String name, float x, float y) {
        var uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }

    /**
     * One captured real frame: its colour/depth target plus the camera pose, matrices and fluid
     * type needed to validate and reproject it.
     */
    private static final class Endpoint {
        @Nullable TextureTarget target;
        final Matrix4f projection = new Matrix4f(), viewProjection = new Matrix4f(), inverseViewProjection = new Matrix4f();
        double x, y, z;
        float yaw, pitch;
        long captureNanos;
        FogType fluid = FogType.NONE;

        /**
         * Stores projection * view and its inverse, so setReprojection can map clip space of one
         * endpoint into the other.
         */
        void capture(Camera camera, Matrix4f projectionMatrix, Matrix4f view, long now) {
            projection.set(projectionMatrix); viewProjection.set(projectionMatrix).mul(view); inverseViewProjection.set(viewProjection).invert();
            Vec3 position = camera.m_90583_(); x = position.f_82479_; y = position.f_82480_; z = position.f_82481_;
            yaw = camera.m_90590_(); pitch = camera.m_90589_(); fluid = camera.m_167685_(); captureNanos = now;
        }
    }

    /** Ring of GPU timestamp queries whose results are polled without blocking on the GPU. */
    private static final class GpuCostRing {
        /**
         * Sample kinds, which decide the average each finished query updates.
         */
        static final int NATIVE = 0;
        static final int REAL = 1;
        static final int SYNTHETIC = 2;
        static final int EXTRA = 3;
        private static final int CAPACITY = 8;

        private final int[] starts = new int[CAPACITY];
        private final int[] ends = new int[CAPACITY];
        private final int[] kinds = new int[CAPACITY];
        private final boolean[] pending = new boolean[CAPACITY];
        private int active = -1;
        private int cursor;

        boolean supported() {
            return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_timer_query;
        }

        /**
         * Only one query pair may be open at a time. The search starts at cursor for a slot whose
         * previous result has been collected. Query objects are created lazily on first use of a
         * slot. If all 8 slots are still pending, this sample is skipped.
         */
        void begin(int kind) {
            if (!supported() || active >= 0) return;
            int selected = cursor;
            for (int i = 0; i < CAPACITY && pending[selected]; i++) {
                selected = (selected + 1) % CAPACITY;
            }
            if (pending[selected]) return; // Every slot is still pending; skip this sample.
            if (starts[selected] == 0) {
                starts[selected] = GL15.glGenQueries();
                ends[selected] = GL15.glGenQueries();
            }
            kinds[selected] = kind;
            active = selected;
            ARBTimerQuery.glQueryCounter(starts[selected], ARBTimerQuery.GL_TIMESTAMP);
        }

        /**
         * Marks the slot pending and moves the cursor past it, so the next begin tries the
         * following slot first.
         */
        void end() {
            if (active < 0) return;
            ARBTimerQuery.glQueryCounter(ends[active], ARBTimerQuery.GL_TIMESTAMP);
            pending[active] = true;
            cursor = (active + 1) % CAPACITY;
            active = -1;
        }

        /**
         * Reads only slots whose end query reports a result, so the call never waits on the GPU.
         * Stale slots (kind -1) and spans over 250 ms are discarded. The rest feed the average for
         * their kind, and NATIVE and REAL also raise the sample counts that gate activation.
         */
        void poll() {
            if (!supported()) return;
            for (int i = 0; i < CAPACITY; i++) {
                if (!pending[i] || GL15.glGetQueryObjecti(ends[i], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
                long start = ARBTimerQuery.glGetQueryObjectui64(starts[i], GL15.GL_QUERY_RESULT);
                long end = ARBTimerQuery.glGetQueryObjectui64(ends[i], GL15.GL_QUERY_RESULT);
                pending[i] = false;
                if (kinds[i] < 0) continue;
                double nanos = Math.max(1L, end - start);
                if (nanos > 250_000_000.0) continue;
                if (kinds[i] == NATIVE) {
                    nativeGpuNanos = average(nativeGpuNanos, nanos);
                    nativeGpuSamples++;
                } else if (kinds[i] == REAL) {
                    activeWorldGpuNanos = average(activeWorldGpuNanos, nanos);
                    activeSamples++;
                } else if (kinds[i] == EXTRA) {
                    activeExtraGpuNanos = average(activeExtraGpuNanos, nanos);
                } else {
                    syntheticGpuNanos = average(syntheticGpuNanos, nanos);
                }
            }
        }

        void markStale() {
            for (int i = 0; i < CAPACITY; i++) kinds[i] = -1;
        }

        /**
         * Deletes all query objects and clears pending flags; begin recreates them when a zeroed
         * slot is used again.
         */
        void release() {
            active = -1;
            for (int i = 0; i < CAPACITY; i++) {
                if (starts[i] != 0) GL15.glDeleteQueries(starts[i]);
                if (ends[i] != 0) GL15.glDeleteQueries(ends[i]);
                starts[i] = ends[i] = 0;
                pending[i] = false;
            }
        }
    }
}
