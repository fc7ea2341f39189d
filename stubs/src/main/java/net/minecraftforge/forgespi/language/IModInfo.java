package net.minecraftforge.forgespi.language;

/** Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: one [[mods]] entry of a mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version text as mods.toml gives it (Forge returns a parsed version). */
    String getVersion();
}
