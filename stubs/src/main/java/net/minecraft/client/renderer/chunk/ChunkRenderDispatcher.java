package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkRenderDispatcher: only the chunk
 * section and its rebuild task, which the mixins hook. No meshing.
 */
public class ChunkRenderDispatcher {
    /** Stand-in for ChunkRenderDispatcher.RenderChunk: one 16-block section at an origin. */
    public class RenderChunk {
        private final BlockPos.MutableBlockPos f_112793_;

        public RenderChunk(int x, int y, int z) {
            this.f_112793_ = new BlockPos.MutableBlockPos(x, y, z);
        }

        /** Makes the task that rebuilds this section (mixin target, Mojang name). */
        public RebuildTask createCompileTask(RenderRegionCache regionCache) {
            return new RebuildTask();
        }

        /** Stand-in for RenderChunk.RebuildTask. */
        public class RebuildTask {
            /** Builds the section's mesh (mixin target, Mojang name); the stand-in builds nothing. */
            public CompileResults compile(float cameraX, float cameraY, float cameraZ, ChunkBufferBuilderPack buffers) {
                return new CompileResults();
            }
        }
    }

    /** What a rebuild produced; empty in the stand-in. */
    public static final class CompileResults {
    }
}
