/*
 * Pure timing rules for frame generation: the output cap, whether focal scales match, the
 * generated period, where a generated frame sits and whether a frame pair fits the budget. A
 * result of 0 or false marks the case as unusable.
 */
package com.lorvotix.elaris.client.temporal;

public final class FrameGenerationPolicy {
    private static final double NANOS_PER_SECOND = 1_000_000_000d;

    private FrameGenerationPolicy() {
    }

    public static int outputCap(int refresh, int userCap, boolean vsync) {
        // Caps of 260 or more become 1000, and vsync also limits the cap to the refresh rate, at
        // least 30. Refresh 144 with cap 260 gives 144.
        int requested = userCap >= 260 ? 1000 : Math.max(10, userCap);
        return vsync ? Math.min(Math.max(30, refresh), requested) : requested;
    }

    public static boolean compatibleFocalScale(float oldX, float oldY, float newX, float newY) {
        if (!Float.isFinite(oldX) || !Float.isFinite(oldY) || !Float.isFinite(newX) || !Float.isFinite(newY)
                || oldX <= 0f || oldY <= 0f || newX <= 0f || newY <= 0f) return false;
        // Each axis may change by less than 15%, so 1.0 to 1.14 passes.
        return Math.abs(newX / oldX - 1f) < .15d && Math.abs(newY / oldY - 1f) < .15d;
    }

    public static long presentationPeriod(
            double nativeGpuNanos,
            double nativeCpuNanos,
            int displayCap) {
        if (!Double.isFinite(nativeGpuNanos)
                || !Double.isFinite(nativeCpuNanos)
                || nativeGpuNanos <= 0d
                || nativeCpuNanos < 0d
                || displayCap < 40) return 0L;
        double nativeCost = Math.max(nativeGpuNanos, nativeCpuNanos);
        double nativeFps = NANOS_PER_SECOND / nativeCost;
        // GPU 10 ms, CPU 6 ms and cap 144 give native 100 fps, which is below 135.36. The target
        // is min(144, 150) = 144 fps, a period of 6,944,444 ns, and CPU 6 ms is under 1.8 periods,
        // so that period is returned.
        if (nativeFps < 30d || nativeFps >= 250d || nativeFps >= displayCap * .94d) return 0L;
        double generatedFps = Math.min(displayCap, nativeFps * 1.5d);
        long period = Math.round(NANOS_PER_SECOND / generatedFps);
        return nativeCpuNanos <= period * 1.8d ? period : 0L;
    }

    public static long generatedOffset(double realNanos, long averagePeriod) {
        if (averagePeriod <= 0L || !Double.isFinite(realNanos) || realNanos <= 0d) return 0L;
        // Twice the period minus the real time, clamped to 1 ms..period. A period of 10 ms with
        // real time 14 ms gives 6 ms.
        return Math.round(Math.max(1_000_000d, Math.min(averagePeriod, averagePeriod * 2d - realNanos)));
    }

    public static float interpolationPhase(double realNanos, long averagePeriod) {
        if (averagePeriod <= 0L) return .5f;
        // The 6 ms example gives a phase of 6 / 20 = 0.3.
        return (float) Math.max(.05d, Math.min(.5d,
                generatedOffset(realNanos, averagePeriod) / (averagePeriod * 2d)));
    }

    public static boolean pairWithinBudget(
            double realGpuNanos,
            double syntheticGpuNanos,
            double nativeGpuNanos,
            long periodNanos) {
        return pairWithinBudget(
                realGpuNanos,
                syntheticGpuNanos,
                nativeGpuNanos,
                0d,
                periodNanos);
    }

    public static boolean pairWithinBudget(
            double realGpuNanos,
            double syntheticGpuNanos,
            double nativeGpuNanos,
            double nativeCpuNanos,
            long periodNanos) {
        if (periodNanos <= 0L
                || !Double.isFinite(realGpuNanos)
                || !Double.isFinite(syntheticGpuNanos)
                || !Double.isFinite(nativeGpuNanos)
                || !Double.isFinite(nativeCpuNanos)
                || nativeCpuNanos < 0d
                || realGpuNanos <= 0d
                || syntheticGpuNanos <= 0d
                || nativeGpuNanos <= 0d) return false;
        // The pair's GPU cost must be below 1.8 times the period and below 1.8 times the slower of
        // native GPU and CPU time. The shorter overload passes CPU 0.
        double cost = realGpuNanos + syntheticGpuNanos;
        return cost < periodNanos * 1.8d
                && cost < Math.max(nativeGpuNanos, nativeCpuNanos) * 1.8d;
    }
}
