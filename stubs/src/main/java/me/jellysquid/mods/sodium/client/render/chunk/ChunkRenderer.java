package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.joml.Matrix4fc;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderer. */
public interface ChunkRenderer {
    /** Draws one terrain pass: sets up the pass's program and matrices, runs {@code drawCommands}, tears down. */
    void render(Matrix4fc projection, Matrix4fc modelView, TerrainRenderPass pass, Runnable drawCommands);

    void delete();
}
