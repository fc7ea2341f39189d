package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.control.Control. */
public interface Control<T> {
    /**
     * Sodium's Control also declares createElement and getMaxWidth; this stub has only getOption.
     */
    Option<T> getOption();
}
