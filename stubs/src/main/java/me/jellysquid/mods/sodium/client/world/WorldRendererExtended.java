package me.jellysquid.mods.sodium.client.world;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.world.WorldRendererExtended (implemented by LevelRenderer). */
public interface WorldRendererExtended {
    SodiumWorldRenderer sodium$getWorldRenderer();
}
