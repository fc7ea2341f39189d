package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Stand-in hook: a player joins (the game's placeNewPlayer). */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
