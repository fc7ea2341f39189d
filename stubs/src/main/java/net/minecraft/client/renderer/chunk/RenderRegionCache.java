package net.minecraft.client.renderer.chunk;

import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderRegionCache: where a rebuild
 * task gets its section's blocks. Here it holds the stand-in renderer's mesher, which meshes the
 * section at an origin.
 */
public class RenderRegionCache {
    private final Function<BlockPos, Object> mesher;

    public RenderRegionCache(Function<BlockPos, Object> mesher) {
        this.mesher = mesher;
    }

    Object mesh(BlockPos origin) {
        return mesher.apply(origin);
    }
}
