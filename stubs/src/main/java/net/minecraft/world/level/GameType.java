package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.GameType: only the members Elaris uses. */
public enum GameType {
    SURVIVAL,
    SPECTATOR
}
