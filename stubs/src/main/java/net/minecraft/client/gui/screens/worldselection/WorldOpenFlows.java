package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: opens saved worlds. */
public class WorldOpenFlows {
    /** The stand-in has no saves and no integrated server, so no world can be opened. */
    public void m_233133_(Screen lastScreen, String levelId) {
        throw new UnsupportedOperationException("The stand-in client cannot open the world \"" + levelId + "\"");
    }
}
