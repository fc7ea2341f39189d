package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: the type of Forge's level events' level. */
public interface LevelAccessor {
}
