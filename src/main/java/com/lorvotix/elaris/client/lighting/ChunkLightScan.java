package com.lorvotix.elaris.client.lighting;

import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Finds the blocks of a chunk column that emit light, and offers them by distance. */
final class ChunkLightScan {
    private ChunkLightScan() {}

    /** Hands each block of the column at chunkX, chunkZ whose state emits light to visitor. */
    static void forEachEmitter(ClientLevel level, int chunkX, int chunkZ, BiConsumer<BlockPos, BlockState> visitor) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(0, 0, 0);
        for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
            for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
                for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
                    BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                    if (state.m_60791_() > 0) visitor.accept(pos.m_7949_(), state);
                }
            }
        }
    }

    /** Offers the block at the packed position to selector when its centre lies within radiusSq of position. */
    static void offerWithin(NearestSourceSelector selector, long key, Vec3 position, double radiusSq) {
        BlockPos pos = BlockPos.m_122022_(key);
        double dx = pos.m_123341_() + 0.5 - position.f_82479_;
        double dy = pos.m_123342_() + 0.5 - position.f_82480_;
        double dz = pos.m_123343_() + 0.5 - position.f_82481_;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq <= radiusSq) selector.offer(key, distanceSq);
    }

    /** The selector's keys, nearest first, as block positions; like sortedKeys, it empties the selector. */
    static BlockPos[] sortedPositions(NearestSourceSelector selector) {
        long[] keys = selector.sortedKeys();
        BlockPos[] positions = new BlockPos[keys.length];
        for (int i = 0; i < keys.length; i++) positions[i] = BlockPos.m_122022_(keys[i]);
        return positions;
    }
}
