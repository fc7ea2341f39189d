/*
 * Lowers a rendering feature's effect quality after failures by storing an ordinal cap per feature
 * in a static map. A feature with no entry is capped at ordinal 2. effective clamps a requested
 * quality to 0 through the cap, and a negative cap means the feature is off. lower only ever
 * lowers a cap, and reset lifts every cap.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;

public final class EffectQualityFallback {
    public enum Feature { GTAO, SSR, ATMOSPHERE, BLOOM }

    private static final EnumMap<Feature, Integer> caps = new EnumMap<>(Feature.class);

    private EffectQualityFallback() {}

    public static ElarisConfig.EffectQuality effective(
        Feature feature, ElarisConfig.EffectQuality requested) {
        int cap = caps.getOrDefault(feature, 2);
        // A negative cap still yields ordinal 0 here, so callers must check disabled as well.
        return ElarisConfig.EffectQuality.values()[Math.max(0, Math.min(requested.ordinal(), cap))];
    }

    public static boolean disabled(Feature feature) {
        return caps.getOrDefault(feature, 2) < 0;
    }

    /** Caps the feature below the failed quality until {@link #reset()} is called. */
    public static void lower(Feature feature, ElarisConfig.EffectQuality failed, String reason) {
        // Failing at ordinal 2 sets the cap to 1; a later failure at ordinal 0 sets it to -1 and
        // turns the feature off. A failure above the current cap leaves the cap unchanged.
        int cap = Math.min(caps.getOrDefault(feature, 2), failed.ordinal() - 1);
        caps.put(feature, cap);
        // A negative cap is logged as ordinary rendering rather than as a quality name.
        LogUtils.getLogger().warn("Elaris {} {} unavailable: {}. Using {} until resource reload.",
            feature, failed, reason, cap < 0
                ? "ordinary rendering"
                : ElarisConfig.EffectQuality.values()[cap]);
    }

    public static void reset() { caps.clear(); }
}
