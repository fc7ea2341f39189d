package me.jellysquid.mods.sodium.client.gui.options;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.OptionImpact. */
public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH,
    VARIES
}
