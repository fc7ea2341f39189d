package me.jellysquid.mods.sodium.client.gui.options;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.OptionFlag. */
public enum OptionFlag {
    /**
     * Sodium's OptionFlag also has REQUIRES_RENDERER_UPDATE and REQUIRES_GAME_RESTART, which this
     * stub lacks.
     */
    REQUIRES_RENDERER_RELOAD,
    REQUIRES_ASSET_RELOAD
}
