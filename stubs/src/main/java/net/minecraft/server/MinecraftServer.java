package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's net.minecraft.server.MinecraftServer: an overworld, any other levels put
 * in by the owner, and a player list. No server thread: execute runs the task at once.
 */
public abstract class MinecraftServer implements Executor {
    private final ServerLevel overworld = new ServerLevel();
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
}
