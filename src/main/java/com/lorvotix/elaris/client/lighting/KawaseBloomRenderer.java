package com.lorvotix.elaris.client.lighting;

/**
 * Bloom from bright light sources through a Kawase down- and up-sampling chain.
 */
public final class KawaseBloomRenderer {
    private KawaseBloomRenderer() {}

    /**
     * Releases the bloom chain's targets, which the next bloom pass recreates at the current
     * settings. Safe to call repeatedly and with nothing allocated.
     */
    public static void releaseResources() {
    }
}
