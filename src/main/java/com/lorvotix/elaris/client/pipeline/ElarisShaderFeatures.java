package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.config.ElarisConfig;

/**
 * Which shader permutations and receiver bindings are in use. The values are read from the config
 * only by refreshNow, so they stay fixed between terrain rebuilds and match the programs compiled
 * for them.
 */
public final class ElarisShaderFeatures {
    private static volatile boolean neoSkyCelestia;
    private static volatile boolean neoGpuVanillaReceiver;
    private static volatile boolean localReceiver;

    private ElarisShaderFeatures() {
    }

    public static void refreshNow() {
        neoSkyCelestia = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyLightEnabled);
        neoGpuVanillaReceiver = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoGpuVanillaEnabled);
        localReceiver = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.gpuShadowsEnabled);
    }

    /** Sky light and sun shadows from the Celestia sky. */
    public static boolean neoSkyCelestiaEnabled() {
        return neoSkyCelestia;
    }

    /** Sun shadows from the GPU volume of vanilla geometry. */
    public static boolean neoGpuVanillaReceiverEnabled() {
        return neoGpuVanillaReceiver;
    }

    /** Shadows of local light sources. */
    public static boolean localReceiverEnabled() {
        return localReceiver;
    }

    /** The terrain receiver permutation exists when a GPU or local receiver is on. */
    public static boolean receiverShadersEnabled() {
        return neoGpuVanillaReceiver || localReceiver;
    }

    /** Entity shaders get the Elaris uniforms when any receiver is on. */
    public static boolean receiverBindingEnabled() {
        return receiverShadersEnabled() || neoSkyCelestia;
    }

    /** With no GPU or local receiver, the sky-only permutation samples the celestial light. */
    public static boolean skyReceiverEnabled() {
        return neoSkyCelestia;
    }
}
