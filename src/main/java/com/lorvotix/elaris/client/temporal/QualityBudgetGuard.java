/*
 * Decides each frame whether the upscaler runs, by timing native and upscaled frames and feeding
 * the results to a QualityBudgetPolicy. shouldUpscale ties the measurement to the level, size,
 * upscaler method, preset and model, and starts over on any change, then waits one second and
 * until materials finish loading. beginSample and endSample bracket a frame with GPU timestamp
 * queries in one of eight slots plus CPU nanoTime; pollAvailable later reads only queries whose
 * end result is available. An epoch stamped into each slot drops results from before an
 * invalidation or rejection, and nativeReason records the reason code from the latest decision.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.vulkan.DlssModel;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Audits whether the selected upscaler lowers frame cost.
 *
 * <p>Native and upscaled frames are timed with GPU timestamp queries and CPU time around command
 * submission; the upscaler is kept only when the policy finds a sufficient saving.
 */
public final class QualityBudgetGuard {
    /**
     * Ring of query slots, so several frames can be in flight before their GPU results arrive; if
     * all eight are pending, no new sample starts.
     */
    private static final QuerySlot[] QUERIES = new QuerySlot[8];
    private static final QualityBudgetPolicy POLICY = new QualityBudgetPolicy();
    private static ClientLevel measuredLevel;
    private static int measuredWidth;
    private static int measuredHeight;
    private static ElarisConfig.UpscalerMethod measuredMethod;
    private static ElarisConfig.EssPreset measuredPreset;
    private static DlssModel measuredModel;
    /**
     * Bumped on invalidation or rejection; a slot whose stamp differs is freed without feeding the
     * policy.
     */
    private static int epoch;
    /**
     * Index of the slot between beginSample and endSample, or -1 when none is running.
     */
    private static int activeSlot = -1;
    private static int nextSlot;
    private static long sampleStartNs;
    /**
     * Earliest nanoTime at which measuring may start, set one second after each invalidate.
     */
    private static long calibrationEarliestNs;
    private static boolean capabilitiesChecked;
    private static boolean timerQueriesSupported;
    private static String nativeReason = "benchmark";

    static {
        for (int i = 0; i < QUERIES.length; i++) QUERIES[i] = new QuerySlot();
    }

    public static String nativeReason() {
        return nativeReason;
    }

    public static boolean usesNativeForCost() {
        return POLICY.isRejected();
    }

    public static boolean isMeasuring() {
        return POLICY.needsSamples();
    }

    public static boolean hasComparison() {
        return POLICY.hasComparison();
    }

    public static String gpuComparison() {
        return String.format(Locale.ROOT, "%.3f / %.3f ms",
                POLICY.nativeGpuMs(), POLICY.upscaledGpuMs());
    }

    public static String cpuComparison() {
        return String.format(Locale.ROOT, "%.3f / %.3f ms",
                POLICY.nativeCpuMs(), POLICY.upscaledCpuMs());
    }

    private QualityBudgetGuard() {
    }

    /**
     * Checks run in order, and the first that fails returns native with its reason; only the
     * Vulkan-without-SDK case rejects the policy, while the others just wait. Past all checks, the
     * result is true only while the policy is probing or enabled, so calibration frames render
     * natively.
     */
    public static boolean shouldUpscale(Minecraft mc, int width, int height) {
        RenderSystem.assertOnRenderThread();
        if (mc.f_91073_ == null || mc.f_91074_ == null || width <= 0 || height <= 0) return false;
        // Any change of level, size, method, preset or model restarts measuring. An outside
        // invalidate clears this key, so the next call invalidates again and the one-second wait
        // restarts from that call.
        if (measuredLevel != mc.f_91073_ || measuredWidth != width || measuredHeight != height
                || measuredMethod != ElarisConfig.getUpscalerMethod()
                || measuredPreset != ElarisConfig.CLIENT.essPreset.get()
                || measuredModel != ElarisConfig.CLIENT.dlssModel.get()) {
            invalidate();
            measuredLevel = mc.f_91073_;
            measuredWidth = width;
            measuredHeight = height;
            measuredMethod = ElarisConfig.getUpscalerMethod();
            measuredPreset = ElarisConfig.CLIENT.essPreset.get();
            measuredModel = ElarisConfig.CLIENT.dlssModel.get();
        }
        // Without timer queries the policy is never fed, so it stays calibrating and rendering
        // stays native.
        if (!canMeasure()) {
            nativeReason = "timers";
            return false;
        }
        if (ElarisConfig.getUpscalerMethod().isVulkan()
                && !VulkanWorldModule.isSdkRequested()) {
            nativeReason = "hardware";
            POLICY.reject(nativeReason);
            return false;
        }
        // Calibrate only after material generation has settled.
        if (PbrMaterialResources.isLoading()) {
            nativeReason = "materials";
            return false;
        }
        if (System.nanoTime() < calibrationEarliestNs) {
            nativeReason = "benchmark";
            return false;
        }
        // Results are collected before the policy is asked, so a finished comparison takes effect
        // this frame.
        pollAvailable();
        boolean upscale = POLICY.nextFrame();
        nativeReason = POLICY.isRejected() ? POLICY.rejectionReason() : POLICY.isEnabled() ? "saving" : "benchmark";
        return upscale;
    }

    public static void rejectSdk() {
        stopSdkComparison("busy");
        nativeReason = "busy";
    }

    public static void rejectUnavailable(String reason) {
        stopSdkComparison(reason);
        nativeReason = reason;
        discardActiveSample();
    }

    /**
     * Bumping the epoch makes every pending and running sample stale; the policy stays bypassed
     * until invalidate resets it.
     */
    public static void stopSdkComparison(String reason) {
        epoch++;
        POLICY.reject(reason);
    }

    /**
     * Changes which phase the running sample counts toward; the policy drops it if that phase is
     * not being measured.
     */
    public static void markActiveSample(boolean upscaled) {
        if (activeSlot >= 0) QUERIES[activeSlot].upscaled = upscaled;
    }

    /**
     * Marks the running sample as stale so its timing is not fed to the policy.
     */
    public static void discardActiveSample() {
        if (activeSlot >= 0) QUERIES[activeSlot].epoch = -1;
    }

    /**
     * Starts at most one sample at a time, and only while the policy still needs samples, under
     * the same gating as shouldUpscale.
     */
    public static void beginSample(boolean upscaled) {
        RenderSystem.assertOnRenderThread();
        if (ElarisConfig.getUpscalerMethod().isVulkan()
                && !VulkanWorldModule.isSdkRequested()) return;
        if (activeSlot >= 0 || !POLICY.needsSamples() || !canMeasure()) return;
        if (PbrMaterialResources.isLoading()) return;
        if (System.nanoTime() < calibrationEarliestNs) return;
        pollAvailable();
        // Polling may have completed a phase, so the policy is asked again.
        if (!POLICY.needsSamples()) return;
        // Searches from nextSlot for a free slot; query objects are created on a slot's first use
        // and kept until release.
        for (int step = 0; step < QUERIES.length; step++) {
            int index = (nextSlot + step) % QUERIES.length;
            QuerySlot slot = QUERIES[index];
            if (slot.pending) continue;
            if (slot.startId == 0) {
                slot.startId = GL15.glGenQueries();
                slot.endId = GL15.glGenQueries();
            }
            slot.upscaled = upscaled;
            slot.epoch = epoch;
            activeSlot = index;
            nextSlot = (index + 1) % QUERIES.length;
            sampleStartNs = System.nanoTime();
            // GPU timestamp at the start; the CPU clock starts just before it.
            ARBTimerQuery.glQueryCounter(slot.startId, ARBTimerQuery.GL_TIMESTAMP);
            return;
        }
    }

    public static void endSample() {
        RenderSystem.assertOnRenderThread();
        if (activeSlot < 0) return;
        QuerySlot slot = QUERIES[activeSlot];
        ARBTimerQuery.glQueryCounter(slot.endId, ARBTimerQuery.GL_TIMESTAMP);
        // CPU time covers submission between begin and end, for example a nanoTime delta of
        // 3_500_000 gives 3.5 ms; GPU time comes later from the two timestamps.
        slot.cpuMs = (System.nanoTime() - sampleStartNs) / 1.0e6;
        slot.pending = true;
        activeSlot = -1;
    }

    /**
     * Starts measuring over: the epoch bump drops in-flight results, and the policy returns to
     * calibration after a one-second wait.
     */
    public static void invalidate() {
        epoch++;
        POLICY.reset();
        measuredLevel = null;
        measuredWidth = 0;
        measuredHeight = 0;
        measuredMethod = null;
        measuredPreset = null;
        measuredModel = null;
        nativeReason = "benchmark";
        calibrationEarliestNs = System.nanoTime() + 1_000_000_000L;
    }

    public static void release() {
        RenderSystem.assertOnRenderThread();
        // Closes any running sample before its query objects are deleted; capabilities are read
        // again on next use.
        endSample();
        for (QuerySlot slot : QUERIES) {
            if (slot.startId != 0) GL15.glDeleteQueries(slot.startId);
            if (slot.endId != 0) GL15.glDeleteQueries(slot.endId);
            slot.startId = 0;
            slot.endId = 0;
            slot.pending = false;
        }
        nextSlot = 0;
        capabilitiesChecked = false;
        timerQueriesSupported = false;
        invalidate();
    }

    private static boolean canMeasure() {
        if (!capabilitiesChecked) {
            GLCapabilities capabilities = GL.getCapabilities();
            // Timer queries are core from OpenGL 3.3, or come from ARB_timer_query; the answer
            // stays cached until release.
            timerQueriesSupported = capabilities.OpenGL33 || capabilities.GL_ARB_timer_query;
            capabilitiesChecked = true;
        }
        return timerQueriesSupported;
    }

    private static void pollAvailable() {
        for (QuerySlot slot : QUERIES) {
            // Slots whose end query has no result yet are left pending for a later call.
            if (!slot.pending || GL15.glGetQueryObjecti(slot.endId, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                continue;
            }
            long startNs = ARBTimerQuery.glGetQueryObjectui64(slot.startId, GL15.GL_QUERY_RESULT);
            long endNs = ARBTimerQuery.glGetQueryObjectui64(slot.endId, GL15.GL_QUERY_RESULT);
            // Nanoseconds between the two timestamps; for example, 4_200_000 ns is passed on as
            // 4.2 ms.
            long gpuNs = endNs - startNs;
            // The slot is freed even when its result is stale and skipped.
            slot.pending = false;
            if (slot.epoch != epoch) continue;
            // Comparing needsSamples before and after sample logs the comparison once, on the call
            // that finishes probing.
            boolean sampling = POLICY.needsSamples();
            POLICY.sample(slot.upscaled, gpuNs / 1.0e6, slot.cpuMs);
            if (sampling && !POLICY.needsSamples() && POLICY.hasComparison()) {
                if (POLICY.isRejected()) nativeReason = POLICY.rejectionReason();
                LogUtils.getLogger().info(
                        "Elaris upscaler comparison: {} {}; GPU native/upscaled {}; CPU submission native/upscaled {}; required saving >=5% and >=0.050 ms",
                        measuredMethod, POLICY.isEnabled() ? "enabled" : nativeReason,
                        gpuComparison(), cpuComparison());
            }
        }
    }

    private static final class QuerySlot {
        int startId, endId, epoch;
        boolean pending, upscaled;
        double cpuMs;
    }
}
