package me.jellysquid.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.control.ControlValueFormatter. */
@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);

    /**
     * Sodium's interface has more formatters than this one; percentage is the only one here.
     */
    static ControlValueFormatter percentage() {
        return value -> Component.m_237113_(value + "%");
    }
}
