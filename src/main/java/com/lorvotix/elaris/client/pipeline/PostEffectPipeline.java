package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;

/**
 * The state the post-effect chain hands to reconstruction passes. When a reconstruction pass sits
 * between the world and the final tonemap, the tonemap is deferred: the pass that presents the
 * frame applies it, and composites the deferred effects texture when one is pending.
 */
public final class PostEffectPipeline {
    private static boolean deferred;
    private static boolean compositesEffects;
    private static int effectsTexture;

    private PostEffectPipeline() {}

    /**
     * Defers the final tonemap. compositeEffects tells whether effectsTexture still has to be
     * composited onto the scene; (false, 0) keeps the tonemap deferred with nothing left to
     * composite.
     */
    public static void deferTonemap(boolean compositeEffects, int effectsTextureId) {
        deferred = true;
        compositesEffects = compositeEffects;
        effectsTexture = effectsTextureId;
    }

    public static boolean hasDeferredTonemap() {
        return deferred;
    }

    public static boolean deferredTonemapCompositesEffects() {
        return deferred && compositesEffects;
    }

    /** GL texture of the deferred effects, or 0 when none is pending. */
    public static int getDeferredEffectsTextureId() {
        return deferred ? effectsTexture : 0;
    }

    /** Drops the pending deferred tonemap, with its effects texture. */
    public static void clearDeferredTonemap() {
        deferred = false;
        compositesEffects = false;
        effectsTexture = 0;
    }

    /** Whether a pass needs a copy of the scene depth; fog is the pass that reads it. */
    public static boolean needsSharedDepthSnapshot() {
        return AtmosphereFog.isEnabled();
    }

    /** Drops the chain's per-frame state. Safe to call repeatedly. */
    public static void releaseResources() {
        clearDeferredTonemap();
    }
}
