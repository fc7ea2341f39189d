package net.minecraft.network;

/** Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only a parameter type here. */
public class FriendlyByteBuf {
}
