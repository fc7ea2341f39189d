package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for Minecraft's net.minecraft.server.MinecraftServer: an overworld, any other levels put
 * in by the owner, and a player list. No server thread: execute runs the task at once. What its
 * levels change goes to the players' clients through the send methods, as the game's packets.
 */
public abstract class MinecraftServer implements Executor {
    private final ServerLevel overworld = new ServerLevel(this, new DimensionType(true));
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final PlayerList playerList = new PlayerList();

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** A block of the level changed (the block update packet). */
    public abstract void sendBlockUpdate(ServerLevel level, BlockPos pos, BlockState state);

    /** An entity was added to the level (the spawn packet). */
    public abstract void sendEntity(ServerLevel level, Entity entity);

    /** The level's day time or weather changed (the time and game event packets). */
    public abstract void sendLevelState(ServerLevel level, long dayTime, float rainLevel);

    /** The player was moved, maybe into another level (the teleport and respawn packets). */
    public abstract void sendTeleport(ServerPlayer player, ServerLevel level);
}
