package com.lorvotix.elaris.client.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * One setting of the Elaris config screen, bound to a value of ElarisConfig.CLIENT. Reads go to
 * the config value; set() writes it and then runs the change callback. The screen builds its own
 * labels, so the id, keys, suffix and label function only describe the option to its caller.
 */
public final class ConfigOption<T> {
    private final ForgeConfigSpec.ConfigValue<T> value;
    private final double min;
    private final double max;
    private final double step;
    private Consumer<T> onChanged;

    private ConfigOption(ForgeConfigSpec.ConfigValue<T> value, double min, double max, double step,
                         Consumer<T> onChanged) {
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.onChanged = onChanged;
    }

    /** An on/off option; its range is 0 to 1. */
    public static ConfigOption<Boolean> bool(String id, String nameKey, String descKey,
                                             ForgeConfigSpec.BooleanValue value) {
        return new ConfigOption<>(value, 0.0, 1.0, 1.0, null);
    }

    /** A slider from min to max in steps of step. */
    public static ConfigOption<Double> decimal(String id, String nameKey, String descKey,
                                               ForgeConfigSpec.DoubleValue value, double min, double max,
                                               double step, String suffix) {
        return new ConfigOption<>(value, min, max, step, null);
    }

    /**
     * A choice among the given constants; its range is the index range of choices. onChanged
     * runs after every set().
     */
    public static <E extends Enum<E>> ConfigOption<E> enumeration(String id, String nameKey, String descKey,
                                                                  ForgeConfigSpec.EnumValue<E> value, List<E> choices,
                                                                  Function<E, ? extends Component> label,
                                                                  Consumer<E> onChanged) {
        return new ConfigOption<>(value, 0.0, Math.max(0, choices.size() - 1), 1.0, onChanged);
    }

    /** Adds a callback that runs after every set(), after any callback added before it. */
    public ConfigOption<T> onChanged(Consumer<T> callback) {
        this.onChanged = this.onChanged == null ? callback : this.onChanged.andThen(callback);
        return this;
    }

    public T get() {
        return value.get();
    }

    /** Writes the config value, then runs the change callbacks. Saving is left to the caller. */
    public void set(T next) {
        value.set(next);
        if (onChanged != null) onChanged.accept(next);
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public double step() {
        return step;
    }
}
