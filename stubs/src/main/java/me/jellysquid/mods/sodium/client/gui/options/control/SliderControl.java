package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

import net.minecraft.network.chat.Component;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.control.SliderControl. */
public class SliderControl implements Control<Integer> {
    private final Option<Integer> option;
    private final int min;
    private final int max;
    private final int interval;
    private final ControlValueFormatter formatter;

    public SliderControl(Option<Integer> option, int min, int max, int interval, ControlValueFormatter formatter) {
        if (max <= min || interval <= 0) {
            throw new IllegalArgumentException("Bad slider range " + min + ".." + max + " step " + interval);
        }
        this.option = option;
        this.min = min;
        this.max = max;
        this.interval = interval;
        this.formatter = formatter;
    }

    @Override
    public Option<Integer> getOption() {
        return option;
    }

    /**
     * A player dragging the slider to {@code value}: snapped to the interval from min, clamped to
     * [min, max]. Refused (false) while the option is greyed out.
     */
    public boolean setValueFromUser(int value) {
        if (!option.isAvailable()) {
            return false;
        }
        int snapped = min + Math.round((value - min) / (float) interval) * interval;
        option.setValue(Math.max(min, Math.min(max, snapped)));
        return true;
    }

    /** The label the slider shows for its current value. */
    public Component getDisplayedValue() {
        return formatter.format(option.getValue());
    }
}
