package com.lorvotix.elaris.client.lighting;

import com.lorvotix.elaris.config.ElarisConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * The light sources Elaris lights itself: every block that emits light except lava, which the
 * block light engine keeps (LavaLightingEngine), indexed by chunk column. A loading chunk adds its
 * sources and a dropped one removes them. A block change moves them at once when the player made
 * it (PlayerActionTracker) or the game re-renders it at once; any other change is applied at the
 * next tick. Torch lighting is on with the rtx setting.
 */
public final class TorchLightingState {
    private static final TorchLightingState INSTANCE = new TorchLightingState();

    /** Light emission by packed block position, by packed chunk column. */
    private final Map<Long, Map<Long, Integer>> sources = new HashMap<>();
    /** Changes waiting for the next tick: the newest state at each packed block position. */
    private final Map<Long, BlockState> pending = new LinkedHashMap<>();
    private final NearestSourceSelector selector = new NearestSourceSelector();
    private ClientLevel level;
    private boolean enabled;

    private TorchLightingState() {}

    public static TorchLightingState get() {
        return INSTANCE;
    }

    /** Applies the changes of the last tick and reads whether torch lighting is on. */
    public void tick(ClientLevel level) {
        use(level);
        pending.forEach(this::set);
        pending.clear();
        enabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.rtxEnabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addChunkLightSources(ClientLevel level, LevelChunk chunk) {
        use(level);
        ChunkPos pos = chunk.m_7697_();
        Map<Long, Integer> column = new HashMap<>();
        ChunkLightScan.forEachEmitter(level, pos.f_45578_, pos.f_45579_, (block, state) -> {
            if (isSource(state)) column.put(block.m_121878_(), state.m_60791_());
        });
        sources.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), column);
    }

    public void removeChunkLightSources(int chunkX, int chunkZ) {
        sources.remove(ChunkPos.m_45589_(chunkX, chunkZ));
        pending.keySet().removeIf(key -> {
            BlockPos pos = BlockPos.m_122022_(key);
            return pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ;
        });
    }

    /**
     * Follows the change of the block at pos from oldState to newState. playerAction: the player
     * made it; immediate: the game re-renders it at once. Either applies it now, so the light
     * follows the block in the same frame; otherwise it waits for the next tick.
     */
    public void trackBlockTransition(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState,
                                     boolean playerAction, boolean immediate) {
        if (!isSource(oldState) && !isSource(newState)) return;
        use(level);
        long key = pos.m_121878_();
        if (playerAction || immediate) {
            pending.remove(key);
            set(key, newState);
        } else {
            pending.put(key, newState);
        }
    }

    /**
     * The sources within the squared distance radiusSq of position (to the block centres), at most
     * limit of them, nearest first; equal distances come in packed position order.
     */
    public BlockPos[] getClosestSources(Vec3 position, double radiusSq, int limit) {
        selector.begin(limit);
        for (Map<Long, Integer> column : sources.values()) {
            for (long key : column.keySet()) ChunkLightScan.offerWithin(selector, key, position, radiusSq);
        }
        return ChunkLightScan.sortedPositions(selector);
    }

    /** A block that emits light and is not lava. */
    static boolean isSource(BlockState state) {
        return state.m_60791_() > 0 && !state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    private void set(long key, BlockState state) {
        BlockPos pos = BlockPos.m_122022_(key);
        long column = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (isSource(state)) {
            sources.computeIfAbsent(column, k -> new HashMap<>()).put(key, state.m_60791_());
        } else if (sources.containsKey(column)) {
            sources.get(column).remove(key);
        }
    }

    /** Sources belong to one level: another level's calls start from none. */
    private void use(ClientLevel level) {
        if (level == this.level) return;
        sources.clear();
        pending.clear();
        this.level = level;
    }
}
