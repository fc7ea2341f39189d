package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's level over the
 * block map of Level, with its chunk cache, light engine and sky effects. The stand-in client sets
 * blocks with m_7731_, loads chunks through m_7726_().replaceWithPacketData and calls tick.
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource;
    private final DimensionSpecialEffects effects;
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    public ClientLevel(DimensionType dimensionType, DimensionSpecialEffects effects, int viewDistance) {
        super(dimensionType);
        this.effects = effects;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    /** The chunk column at x, z (getChunk): a view of the level's blocks there, as every stand-in chunk is. */
    public LevelChunk m_6325_(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** Stand-in client hook: sets the day time, as the game's time packet does. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * The sky's colour at a position: the plains biome's sky colour, darkened as the sun goes
     * down (full from well before noon to well after, black at night) and turned towards grey as
     * it rains, as the game's sky colour does.
     */
    public Vec3 m_171660_(Vec3 position, float partialTick) {
        double light = Math.max(0.0, Math.min(1.0, Math.cos(m_46942_(partialTick) * 2.0 * Math.PI) * 2.0 + 0.5));
        float rain = m_46722_(partialTick) * 0.75F;
        double grey = (0.47 * 0.3 + 0.655 * 0.59 + 1.0 * 0.11) * 0.6;
        return new Vec3(0.47 + (grey - 0.47) * rain, 0.655 + (grey - 0.655) * rain, 1.0 + (grey - 1.0) * rain).m_82490_(light);
    }

    /** The entities to draw this frame; those discarded are gone, as the game's remove packet takes them. */
    public Iterable<Entity> m_104735_() {
        entities.removeIf(Entity::m_213877_);
        return entities;
    }

    /** Stand-in client hook: an entity arrives in the level, as the game's addEntity does. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** One client tick (mixin target, Mojang name); the stand-in level has nothing to tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
    }

    /**
     * A block changed (mixin target, Mojang name): the renderer is told, and remeshes the sections
     * concerned before it next draws (with those the light reaches when the block's light or
     * occlusion changed).
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) {
            minecraft.f_91060_.blockChanged(pos, oldState.m_60791_() != newState.m_60791_() || oldState.m_60815_() != newState.m_60815_());
        }
    }

    /** Called as a chunk leaves the client (mixin target, Mojang name). */
    public void unload(LevelChunk chunk) {
    }
}
