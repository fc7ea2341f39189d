package me.jellysquid.mods.sodium.client.gui.options.storage;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage. */
public interface OptionStorage<T> {
    T getData();

    void save();
}
