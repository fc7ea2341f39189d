package net.minecraft.client.renderer;

/** Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: no vanilla world renderer here. */
public class LevelRenderer {
    /** Would rebuild every chunk mesh; the stand-in keeps none. */
    public void m_109818_() {
    }
}
