package com.lorvotix.elaris.client.lighting;

/**
 * Added to the game's block light engine (BlockLightEngineMixin): in lava-only mode only lava
 * emits block light.
 */
public interface ElarisBlockLightExtension {
    void elaris$setLavaOnly(boolean lavaOnly);

    boolean elaris$isLavaOnly();
}
