package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: which chunks of the
 * client level are loaded. Chunk contents live in the level's block map, so a chunk packet only
 * marks its column loaded. The three methods are mixin targets under their Mojang names. The view
 * centre stays at chunk 0, 0.
 */
public class ClientChunkCache {
    ClientLevel f_104411_;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private int viewRadius;

    public ClientChunkCache(ClientLevel level, int viewRadius) {
        this.f_104411_ = level;
        this.viewRadius = viewRadius;
    }

    /** Loads (or reloads) the chunk column at x, z and returns it. */
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, CompoundTag heightmaps,
                                            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        ChunkPos pos = new ChunkPos(x, z);
        return chunks.computeIfAbsent(pos, p -> new LevelChunk(f_104411_, p));
    }

    /** Unloads the chunk column at x, z if it is loaded; the level is told first. */
    public void drop(int x, int z) {
        LevelChunk chunk = chunks.get(new ChunkPos(x, z));
        if (chunk != null) {
            f_104411_.unload(chunk);
            chunks.remove(chunk.m_7697_());
        }
    }

    /** Whether the chunk column at x, z is loaded (hasChunk). */
    public boolean m_5563_(int x, int z) {
        return chunks.containsKey(new ChunkPos(x, z));
    }

    /**
     * Keeps the chunks within the new radius of the view centre; the others are forgotten without
     * drop or unload, as the game's chunk storage is replaced.
     */
    public void updateViewRadius(int viewRadius) {
        this.viewRadius = viewRadius;
        chunks.keySet().removeIf(pos -> Math.max(Math.abs(pos.f_45578_), Math.abs(pos.f_45579_)) > viewRadius);
    }
}
