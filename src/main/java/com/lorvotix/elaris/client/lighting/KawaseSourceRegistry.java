package com.lorvotix.elaris.client.lighting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bright light sources the bloom glows around: blocks emitting at least BRIGHT (torches, lava,
 * glowstone, sea lanterns), indexed by the chunk column they are in, for the loaded chunks of one
 * level.
 */
public final class KawaseSourceRegistry {
    private static final KawaseSourceRegistry INSTANCE = new KawaseSourceRegistry();
    private static final int BRIGHT = 12;

    /** The sources of each loaded column, by packed chunk column. */
    private final Map<Long, List<BlockPos>> sources = new HashMap<>();
    private final NearestSourceSelector selector = new NearestSourceSelector();
    private ClientLevel level;

    private KawaseSourceRegistry() {}

    public static KawaseSourceRegistry get() {
        return INSTANCE;
    }

    /** Finds the chunk's sources; a chunk of another level replaces the level first. */
    public void addChunk(ClientLevel level, LevelChunk chunk) {
        if (level != this.level) setLevel(level);
        ChunkPos pos = chunk.m_7697_();
        List<BlockPos> column = new ArrayList<>();
        ChunkLightScan.forEachEmitter(level, pos.f_45578_, pos.f_45579_, (block, state) -> {
            if (state.m_60791_() >= BRIGHT) column.add(block);
        });
        sources.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), column);
    }

    public void removeChunk(int chunkX, int chunkZ) {
        sources.remove(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Drops the sources of columns the level no longer holds. */
    public void reconcileLoadedChunks(ClientLevel level) {
        sources.keySet().removeIf(column -> !level.m_7726_().m_5563_((int) column.longValue(), (int) (column >> 32)));
    }

    /** Starts over with no sources for level. */
    public void setLevel(@Nullable ClientLevel level) {
        sources.clear();
        this.level = level;
    }

    /** The sources within radius of position, at most limit of them, nearest first. */
    public BlockPos[] nearest(Vec3 position, double radius, int limit) {
        selector.begin(limit);
        for (List<BlockPos> column : sources.values()) {
            for (BlockPos source : column) ChunkLightScan.offerWithin(selector, source.m_121878_(), position, radius * radius);
        }
        return ChunkLightScan.sortedPositions(selector);
    }

    /** How many sources the registry holds. */
    public int size() {
        int size = 0;
        for (List<BlockPos> column : sources.values()) size += column.size();
        return size;
    }
}
