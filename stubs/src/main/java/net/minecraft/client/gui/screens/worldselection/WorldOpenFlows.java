package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Singleplayer;

/** Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: opens saved worlds. */
public class WorldOpenFlows {
    /** Opens the saved world levelId: the stand-in has one world, the stand-in level, under any name. */
    public void m_233133_(Screen lastScreen, String levelId) {
        Singleplayer.open(Minecraft.m_91087_(), levelId);
    }
}
