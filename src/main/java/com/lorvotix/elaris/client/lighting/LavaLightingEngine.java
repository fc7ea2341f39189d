package com.lorvotix.elaris.client.lighting;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

import org.jetbrains.annotations.Nullable;

/**
 * Leaves the game's block light to lava while torch lighting is on: Elaris then lights the other
 * sources itself (TorchLightingState), so the block light engine's emission is lava-only
 * (ElarisBlockLightExtension). A chunk arrives with its light worked out from every source, so in
 * lava-only mode its other sources are checked again as it loads, and those of every loaded chunk
 * when the mode changes.
 */
public final class LavaLightingEngine {
    private static final LavaLightingEngine INSTANCE = new LavaLightingEngine();

    /** The loaded chunk columns, packed. */
    private final Set<Long> loaded = new HashSet<>();
    private ClientLevel level;

    private LavaLightingEngine() {}

    public static LavaLightingEngine get() {
        return INSTANCE;
    }

    /** Makes the emission lava-only while torch lighting is on, and normal otherwise. */
    public void tick(ClientLevel level, boolean torchEnabled) {
        if (level != this.level) reset(level);
        ElarisBlockLightExtension engine = engine(level);
        if (engine.elaris$isLavaOnly() == torchEnabled) return;
        engine.elaris$setLavaOnly(torchEnabled);
        for (long column : loaded) recheck(level, (int) column, (int) (column >> 32));
    }

    public void onChunkLoaded(ClientLevel level, int chunkX, int chunkZ) {
        if (level != this.level) reset(level);
        loaded.add(ChunkPos.m_45589_(chunkX, chunkZ));
        if (engine(level).elaris$isLavaOnly()) recheck(level, chunkX, chunkZ);
    }

    public void onChunkUnloaded(ClientLevel level, int chunkX, int chunkZ) {
        loaded.remove(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Forgets the loaded chunks; a new level's engine starts with every source emitting. */
    public void reset(@Nullable ClientLevel level) {
        loaded.clear();
        this.level = level;
    }

    private static ElarisBlockLightExtension engine(ClientLevel level) {
        return (ElarisBlockLightExtension) level.m_5518_().m_75814_(LightLayer.BLOCK);
    }

    /** Has the engine work out the light of the column's sources other than lava again. */
    private static void recheck(ClientLevel level, int chunkX, int chunkZ) {
        ChunkLightScan.forEachEmitter(level, chunkX, chunkZ, (pos, state) -> {
            if (TorchLightingState.isSource(state)) level.m_5518_().m_7174_(pos);
        });
    }
}
