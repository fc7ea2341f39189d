package net.minecraft.nbt;

/** Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only a parameter type here. */
public class CompoundTag {
}
