/*
 * Runs LightSourcesScenario through InLauncher, and separately checks nearest-source ordering
 * directly on a plain ClientLevel. The second test registers one chunk's five placed blocks as
 * sources and asks for the three closest.
 */
package com.lorvotix.elaris.client.lighting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.lorvotix.elaris.InLauncher;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Light sources, lava-only emission and the meshing captures (LightSourcesScenario); nearest-source order. */
class LightSourcesTest {
    @Test
    void sourcesFollowTheChunkBlockAndLevelCalls() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.lighting.LightSourcesScenario");
    }

    @Test
    void nearestSourcesComeInDistanceOrderAndTiesInPositionOrder() {
        // Four of the five blocks are 2 from the query point and one is 1, which forces ties the
        // ordering must break.
        ClientLevel level = new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2);
        BlockPos[] torches = {new BlockPos(10, 65, 8), new BlockPos(8, 65, 10), new BlockPos(8, 65, 9),
                new BlockPos(6, 65, 8), new BlockPos(8, 65, 6)};
        for (BlockPos torch : torches) level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);
        // The blocks are set before the chunk is scanned, so the scan sees all five.
        TorchLightingState.get().addChunkLightSources(level, new LevelChunk(level, new ChunkPos(0, 0)));
        // A squared radius of 9 keeps all five in range; the limit of 3 then drops two of the four
        // tied blocks.
        BlockPos[] nearest = TorchLightingState.get().getClosestSources(new Vec3(8.5, 65.5, 8.5), 9.0, 3);
        // 8,65,9 is 1 away; the other four are 2 away, so the lower packed positions (x, then z) win.
        assertArrayEquals(new BlockPos[]{torches[2], torches[3], torches[4]}, nearest);
    }
}
