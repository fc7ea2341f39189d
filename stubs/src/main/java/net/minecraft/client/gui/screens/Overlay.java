package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay: a loading overlay (never shown here). */
public abstract class Overlay {
}
