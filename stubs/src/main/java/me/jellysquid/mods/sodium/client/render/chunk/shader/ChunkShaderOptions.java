package me.jellysquid.mods.sodium.client.render.chunk.shader;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderOptions: the key of one terrain program. */
public record ChunkShaderOptions(TerrainRenderPass pass) {
}
