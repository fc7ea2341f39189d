package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.client.pipeline.EffectQualityFallback;
import com.lorvotix.elaris.client.pipeline.EffectQualitySettings;
import com.lorvotix.elaris.config.ElarisConfig;

/**
 * Screen-space reflections for their consumers. Water traces its reflections in its own scaled
 * pass with these settings; the separate hit pass of the late water passes is not run, so no hit
 * texture is ever ready and none is held.
 */
public final class ScreenSpaceReflectionSystem {
    private ScreenSpaceReflectionSystem() {}

    /**
     * Never null. Water SSR is on with custom water and its SSR switch, unless the SSR fallback
     * turned SSR off; the steps follow the reflection quality the fallback leaves.
     */
    public static SsrSettings settings(SsrConsumer consumer) {
        ElarisConfig.EffectQuality quality = EffectQualityFallback.effective(EffectQualityFallback.Feature.SSR,
                ElarisConfig.CLIENT.reflectionQuality.get());
        boolean enabled = WaterSurfaceState.enabled() && ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterSsrEnabled)
                && !EffectQualityFallback.disabled(EffectQualityFallback.Feature.SSR);
        return new SsrSettings(enabled, EffectQualitySettings.reflectionSteps(quality),
                EffectQualitySettings.reflectionRefinement(quality), 64.0F, 0.5F, 1.0F, 0.1F);
    }

    /** Whether this frame's hit texture for the consumer is finished. */
    public static boolean isHitReady(SsrConsumer consumer) {
        return false;
    }

    /** The consumer's hit texture, or 0 when there is none. */
    public static int hitTexture(SsrConsumer consumer) {
        return 0;
    }

    public static void releaseResources() {
    }
}
