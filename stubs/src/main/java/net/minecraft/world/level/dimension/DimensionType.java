package net.minecraft.world.level.dimension;

/** Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only hasSkyLight. */
public record DimensionType(boolean f_223549_) {
}
