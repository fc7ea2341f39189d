package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's net.minecraftforge.api.distmarker.Dist. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
