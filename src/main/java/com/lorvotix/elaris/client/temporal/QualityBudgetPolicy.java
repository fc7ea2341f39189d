/*
 * Decides from timing samples whether upscaling saves enough to keep. It moves from CALIBRATING,
 * which accepts native samples, to PROBING, which accepts upscaled ones, and ends in ENABLED or
 * BYPASSED. Each measuring phase discards 12 warm-up samples, then takes the median of the next 12
 * GPU and CPU times. reject or reset can leave ENABLED; only reset leaves BYPASSED.
 */
package com.lorvotix.elaris.client.temporal;

import java.util.Arrays;

final class QualityBudgetPolicy {
    private static final int SAMPLE_COUNT = 12;
    private static final int WARMUP_COUNT = 12;
    /**
     * Upscaling must save at least 5% of native cost and at least 0.05 ms, both for the overall
     * cost and for GPU time alone.
     */
    private static final double MINIMUM_SAVING = 0.05;
    private static final double MINIMUM_SAVING_MS = 0.05;

    private enum State { CALIBRATING, PROBING, ENABLED, BYPASSED }

    private final double[] gpuSamples = new double[SAMPLE_COUNT];
    private final double[] cpuSamples = new double[SAMPLE_COUNT];
    private State state = State.CALIBRATING;
    private int sampleCount;
    private int warmupRemaining = WARMUP_COUNT;
    private double nativeCostMs;
    private double nativeGpuMs;
    private double nativeCpuMs;
    private double upscaledGpuMs;
    private double upscaledCpuMs;
    private boolean compared;
    private String rejectionReason = "";

    /**
     * Frames upscale only while probing or enabled; calibration renders natively to measure the
     * baseline.
     */
    boolean nextFrame() {
        if (state == State.BYPASSED) return false;
        return state == State.PROBING || state == State.ENABLED;
    }

    boolean isRejected() {
        return state == State.BYPASSED;
    }

    boolean isEnabled() {
        return state == State.ENABLED;
    }

    boolean needsSamples() {
        return state == State.CALIBRATING || state == State.PROBING;
    }

    boolean hasComparison() {
        return compared;
    }

    double nativeGpuMs() {
        return nativeGpuMs;
    }

    double nativeCpuMs() {
        return nativeCpuMs;
    }

    double upscaledGpuMs() {
        return upscaledGpuMs;
    }

    double upscaledCpuMs() {
        return upscaledCpuMs;
    }

    String rejectionReason() {
        return rejectionReason;
    }

    void reject(String reason) {
        rejectionReason = reason;
        rejectProbe();
    }

    void sample(boolean upscaled, double gpuMs, double cpuMs) {
        // Samples that are non-finite, negative or above one second are dropped without being
        // counted.
        if (!Double.isFinite(gpuMs) || !Double.isFinite(cpuMs) || gpuMs < 0
                || cpuMs < 0 || gpuMs > 1_000 || cpuMs > 1_000) return;
        // Only samples of the phase being measured count: native ones while calibrating, upscaled
        // ones while probing.
        if (!needsSamples() || (state == State.CALIBRATING) == upscaled) return;
        if (warmupRemaining > 0) {
            warmupRemaining--;
            return;
        }

        gpuSamples[sampleCount] = gpuMs;
        cpuSamples[sampleCount] = cpuMs;
        if (++sampleCount < SAMPLE_COUNT) return;

        double gpuCost = median(gpuSamples);
        double cpuCost = median(cpuSamples);
        // Frame cost is the larger of the GPU and CPU medians; for example, GPU 6.0 and CPU 4.0
        // give 6.0.
        double cost = Math.max(gpuCost, cpuCost);
        sampleCount = 0;
        if (state == State.CALIBRATING) {
            nativeCostMs = cost;
            nativeGpuMs = gpuCost;
            nativeCpuMs = cpuCost;
            state = State.PROBING;
            warmupRemaining = WARMUP_COUNT;
            return;
        }

        // A native cost of 10 ms needs a 0.5 ms saving, so the upscaled cost must be at most 9.5
        // ms; a native 0.6 ms gives 0.03, which is raised to the 0.05 ms floor.
        double requiredSaving = Math.max(nativeCostMs * MINIMUM_SAVING, MINIMUM_SAVING_MS);
        double requiredGpuSaving = Math.max(nativeGpuMs * MINIMUM_SAVING, MINIMUM_SAVING_MS);
        upscaledGpuMs = gpuCost;
        upscaledCpuMs = cpuCost;
        compared = true;
        boolean savesWork = cost <= nativeCostMs - requiredSaving
                && gpuCost <= nativeGpuMs - requiredGpuSaving;
        if (state == State.PROBING) {
            if (savesWork) {
                state = State.ENABLED;
            } else {
                // The GPU test is checked first; if GPU time passes, the overall cost failed, and
                // that is reported as cpu_budget.
                rejectionReason = gpuCost > nativeGpuMs - requiredGpuSaving
                        ? "gpu_budget" : "cpu_budget";
                rejectProbe();
            }
        }
    }

    void reset() {
        state = State.CALIBRATING;
        sampleCount = 0;
        warmupRemaining = WARMUP_COUNT;
        nativeCostMs = 0;
        nativeGpuMs = 0;
        upscaledCpuMs = 0;
        upscaledGpuMs = 0;
        nativeCpuMs = 0;
        compared = false;
        rejectionReason = "";
    }

    private void rejectProbe() {
        state = State.BYPASSED;
        sampleCount = 0;
    }

    /**
     * Averages the two middle values of a sorted copy, leaving the sample arrays unsorted; indices
     * 5 and 6 assume SAMPLE_COUNT is 12.
     */
    private static double median(double[] samples) {
        double[] sorted = samples.clone();
        Arrays.sort(sorted);
        return (sorted[5] + sorted[6]) * 0.5;
    }
}
