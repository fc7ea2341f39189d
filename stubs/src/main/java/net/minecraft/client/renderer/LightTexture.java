package net.minecraft.client.renderer;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: the game's lightmap, handed
 * to the level render. The stand-in renderer lights faces by direction and samples no lightmap.
 */
public class LightTexture {
}
