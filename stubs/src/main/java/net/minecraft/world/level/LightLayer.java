package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.LightLayer: the block light layer. */
public enum LightLayer {
    BLOCK
}
