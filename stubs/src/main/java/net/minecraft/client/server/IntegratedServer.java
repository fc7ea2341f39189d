package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the singleplayer server. */
public class IntegratedServer extends MinecraftServer {
}
