package net.minecraft.world.level.material;

/** Stand-in for Minecraft's net.minecraft.world.level.material.FogType: the fluid the camera is in. */
public enum FogType {
    LAVA,
    WATER,
    NONE
}
