package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkRenderDispatcher: only the chunk
 * section and its rebuild task, which the mixins hook. The task meshes through its region cache.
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
            return new RebuildTask(f_112793_.m_7949_(), regionCache);
        }

        /** Stand-in for RenderChunk.RebuildTask. */
        public class RebuildTask {
            private final BlockPos origin;
            private final RenderRegionCache region;

            RebuildTask(BlockPos origin, RenderRegionCache region) {
                this.origin = origin;
                this.region = region;
            }

            /** Builds the section's mesh (mixin target, Mojang name). */
            public CompileResults compile(float cameraX, float cameraY, float cameraZ, ChunkBufferBuilderPack buffers) {
                return new CompileResults(region.mesh(origin));
            }
        }
    }

    /** What a rebuild produced: the mesh. */
    public static final class CompileResults {
        public final Object mesh;

        CompileResults(Object mesh) {
            this.mesh = mesh;
        }
    }
}
