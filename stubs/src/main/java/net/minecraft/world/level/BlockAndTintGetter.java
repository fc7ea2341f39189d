package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: what BiomeColors reads from. */
public interface BlockAndTintGetter {
}
