/*
 * Decides whether to take timing measurements for a frame. It measures every frame while active,
 * before warm-up, on bad timings or when a frame is slower than the fast limit. Fast frames are
 * otherwise measured in bursts of 16 spaced 0.5 s apart.
 */
package com.lorvotix.elaris.client.temporal;

public final class FrameGenerationProbeSchedule {
    private static final long INTERVAL_NANOS = 500_000_000L;
    private static final int PROBE_FRAMES = 16;

    private long nextProbe;
    private int remaining;

    public boolean shouldMeasure(
            long now,
            boolean active,
            boolean warmed,
            double gpuNanos,
            double cpuNanos,
            int displayCap) {
        // Cap 144 gives about 7.39 ms, and caps above about 266 are floored at 4 ms.
        double fastLimit = Math.max(4_000_000d, 1_000_000_000d
                / Math.max(1d, displayCap * .94d));
        if (active
                || !warmed
                || !Double.isFinite(gpuNanos)
                || gpuNanos <= 0d
                || !Double.isFinite(cpuNanos)
                || Math.max(gpuNanos, cpuNanos) > fastLimit) {
            remaining = 0;
            nextProbe = now + INTERVAL_NANOS;
            return true;
        }
        // Fast frames are only sampled in short bursts, one burst per interval.
        if (remaining == 0) {
            if (now < nextProbe) return false;
            remaining = PROBE_FRAMES;
        }
        if (--remaining == 0) nextProbe = now + INTERVAL_NANOS;
        return true;
    }

    public void reset() {
        nextProbe = 0L;
        remaining = 0;
    }
}
