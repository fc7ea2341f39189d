package net.minecraft.client.renderer;

/** Stand-in for Minecraft's net.minecraft.client.renderer.ChunkBufferBuilderPack: only a parameter type here. */
public class ChunkBufferBuilderPack {
}
