package net.minecraft.world.level.lighting;

/** Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener: one light layer's engine. */
public interface LayerLightEventListener {
}
