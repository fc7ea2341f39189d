package net.minecraft.client;

/** Stand-in for Minecraft's net.minecraft.client.GraphicsStatus: only the members Elaris uses. */
public enum GraphicsStatus {
    FANCY,
    FABULOUS
}
