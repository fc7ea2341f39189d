/*
 * Returns per-phase sub-sample offsets and area weights for two- or four-sample patterns.
 */
package com.lorvotix.elaris.client.pipeline;

/** SMAA-compatible MSAA sample locations and area weights. */
public final class SmaaSamplePattern {
    private static final float[][] TWO = {{0.25F, -0.25F}, {-0.25F, 0.25F}};
    private static final float[][] FOUR = {{0.375F, -0.125F}, {-0.125F, 0.375F}, {0.125F, -0.375F}, {-0.375F, 0.125F}};
    private static final float[][] AREAS = {
            {5.0F, 3.0F, 1.0F, 3.0F},
            {4.0F, 6.0F, 2.0F, 3.0F},
            {3.0F, 5.0F, 1.0F, 4.0F},
            {6.0F, 4.0F, 2.0F, 4.0F}
    };

    private SmaaSamplePattern() {
    }

    /**
     * Any sample count other than 2 uses the four-entry table; floorMod keeps negative phases
     * valid, e.g. phase -1 with 4 samples picks entry 3.
     */
    public static float x(int samples, int phase) {
        return (samples == 2 ? TWO : FOUR)[Math.floorMod(phase, samples)][0];
    }

    public static float y(int samples, int phase) {
        return (samples == 2 ? TWO : FOUR)[Math.floorMod(phase, samples)][1];
    }

    public static float area(int samples, int phase, int component) {
        // With 2 samples the weight is 1 or 2 by phase parity, and component 3 gets 0, e.g. phase
        // 3, component 0 gives 2; otherwise the AREAS row is phase mod 4.
        return samples == 2 ? component == 3 ? 0 : 1 + Math.floorMod(phase, 2) : AREAS[Math.floorMod(phase, 4)][component];
    }
}
