package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl. The name
 * array is indexed by ordinal; only the allowed values are offered.
 */
public class CyclingControl<T extends Enum<T>> implements Control<T> {
    private final Option<T> option;
    private final T[] allowedValues;
    private final Component[] names;

    public CyclingControl(Option<T> option, Class<T> type, Component[] names) {
        T[] universe = type.getEnumConstants();
        if (names.length != universe.length) {
            throw new IllegalArgumentException("Mismatch between enum constants (" + universe.length
                    + ") and names (" + names.length + ") for " + type.getName());
        }
        this.option = option;
        this.allowedValues = universe;
        this.names = names;
    }

    public CyclingControl(Option<T> option, Class<T> type, T[] allowedValues) {
        T[] universe = type.getEnumConstants();
        if (allowedValues.length == 0) {
            throw new IllegalArgumentException("No allowed values for " + type.getName());
        }
        this.option = option;
        this.allowedValues = allowedValues.clone();
        this.names = new Component[universe.length];
        for (T value : universe) {
            this.names[value.ordinal()] = Component.m_237113_(value.name());
        }
    }

    @Override
    public Option<T> getOption() {
        return option;
    }

    /** The control's own label array (by ordinal); callers may overwrite entries. */
    public Component[] getNames() {
        return names;
    }

    /** A player's click: the next allowed value after the current one, wrapping. False while greyed out. */
    public boolean cycle() {
        if (!option.isAvailable()) {
            return false;
        }
        T current = option.getValue();
        int index = -1;
        for (int i = 0; i < allowedValues.length; i++) {
            if (allowedValues[i] == current) {
                index = i;
                break;
            }
        }
        option.setValue(allowedValues[(index + 1) % allowedValues.length]);
        return true;
    }

    /** A player clicking until {@code value} shows; it must be one of the allowed values. False while greyed out. */
    public boolean select(T value) {
        boolean allowed = false;
        for (T candidate : allowedValues) {
            allowed |= candidate == value;
        }
        if (!allowed) {
            throw new IllegalArgumentException(value + " is not offered by " + option.getId());
        }
        if (!option.isAvailable()) {
            return false;
        }
        if (option.getValue() != value) {
            option.setValue(value);
        }
        return true;
    }
}
