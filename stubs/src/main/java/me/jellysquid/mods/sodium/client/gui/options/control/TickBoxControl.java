package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl. */
public class TickBoxControl implements Control<Boolean> {
    private final Option<Boolean> option;

    public TickBoxControl(Option<Boolean> option) {
        this.option = option;
    }

    @Override
    public Option<Boolean> getOption() {
        return option;
    }

    /** A player's click on the box; refused (false) while the option is greyed out. */
    public boolean toggle() {
        if (!option.isAvailable()) {
            return false;
        }
        option.setValue(!option.getValue());
        return true;
    }
}
