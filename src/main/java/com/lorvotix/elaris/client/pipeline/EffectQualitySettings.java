/*
 * Maps each quality tier to the resolution scales and iteration counts the screen-space effects
 * use. Ambient occlusion and reflection values come from the tier the caller passes, while
 * atmosphere and volumetric values read the tier from AtmosphereLuts.quality(). Each method is a
 * pure switch with no shared state.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.AtmosphereLuts;
import com.lorvotix.elaris.config.ElarisConfig;

/** Internal resolution/iteration tiers for the post-process effects. */
public final class EffectQualitySettings {
    private EffectQualitySettings() {}

    public static float aoScale(ElarisConfig.EffectQuality quality) {
        // These are switch expressions with no default, so adding a tier fails compilation until
        // every method handles it, and a null tier throws NullPointerException.
        return switch (quality) {
            case MINIMUM -> 0.5F;
            case MEDIUM -> 0.75F;
            case HIGH -> 1.0F;
        };
    }

    public static int aoDirections(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            case MINIMUM -> 2;
            case MEDIUM -> 4;
            case HIGH -> 8;
        };
    }

    public static int aoSteps(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            case MINIMUM -> 3;
            case MEDIUM -> 5;
            case HIGH -> 8;
        };
    }

    public static float reflectionScale(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            case MINIMUM -> 0.33F;
            case MEDIUM -> 0.5F;
            case HIGH -> 1.0F;
        };
    }

    public static int reflectionSteps(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            case MINIMUM -> 12;
            case MEDIUM -> 48;
            case HIGH -> 160;
        };
    }

    public static int reflectionRefinement(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            case MINIMUM -> 2;
            case MEDIUM -> 6;
            case HIGH -> 8;
        };
    }

    public static int reflectionDepthLevels(ElarisConfig.EffectQuality quality) {
        return switch (quality) {
            // MINIMUM returns zero depth levels; every other value in this class is positive.
            case MINIMUM -> 0;
            case MEDIUM -> 5;
            case HIGH -> 9;
        };
    }

    /**
     * Takes no argument because the tier comes from AtmosphereLuts, so HIGH gives 0.75 rather than
     * full scale.
     */
    public static float atmosphereScale() {
        return switch (AtmosphereLuts.quality()) {
            case MINIMUM -> 0.33F;
            case MEDIUM -> 0.5F;
            case HIGH -> 0.75F;
        };
    }

    public static int volumetricSteps() {
        return switch (AtmosphereLuts.quality()) {
            case MINIMUM -> 8;
            case MEDIUM -> 16;
            case HIGH -> 32;
        };
    }
}
