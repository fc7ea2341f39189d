package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level with entities, day time and
 * weather, whose block updates (flag 2), new entities, time and weather its server sends on.
 */
public class ServerLevel extends Level {
    final MinecraftServer server;

    public ServerLevel(MinecraftServer server, DimensionType dimensionType) {
        super(dimensionType);
        this.server = server;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        server.sendBlockUpdate(this, pos, newState);
    }

    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        server.sendEntity(this, entity);
        return true;
    }

    /** A snapshot of the entities not yet discarded, so callers may discard while iterating. */
    public Iterable<Entity> m_8583_() {
        List<Entity> alive = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_()) {
                alive.add(entity);
            }
        }
        return alive;
    }

    public void m_8606_(int clearWeatherTime, int rainTime, boolean raining, boolean thundering) {
        rainLevel = raining ? 1.0F : 0.0F;
        sendLevelState();
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
        sendLevelState();
    }

    /** Stand-in hook: the level's day time and weather go to its players, as on a change or a join. */
    public void sendLevelState() {
        server.sendLevelState(this, dayTime, rainLevel);
    }
}
