package net.minecraft.client.renderer.chunk;

/** Stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderRegionCache: only a parameter type here. */
public class RenderRegionCache {
}
