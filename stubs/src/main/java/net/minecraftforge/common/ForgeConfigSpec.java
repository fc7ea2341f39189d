package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: typed values with defaults and
 * ranges over a night-config CommentedConfig. Enums are stored by name.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<List<String>, ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private final Set<List<String>> sections = new HashSet<>();
    private volatile CommentedConfig config;
    private volatile Runnable saver;

    private ForgeConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
        for (List<String> path : values.keySet()) {
            for (int i = 1; i < path.size(); i++) {
                sections.add(path.subList(0, i));
            }
        }
        values.values().forEach(value -> value.spec = this);
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Stand-in loader hook: makes the values read and write this config from now on; save() runs
     * the saver.
     */
    public void bind(CommentedConfig config, Runnable saver) {
        // Binds the config as given, with no check; Forge's setConfig also corrects an incorrect
        // config and saves it.
        this.saver = saver;
        this.config = config;
    }

    /** Writes the bound config to its file. */
    public void save() {
        if (saver == null) {
            // Throws IllegalStateException here; Forge's save fails the same case with a
            // NullPointerException.
            throw new IllegalStateException("Cannot save a config that has not been loaded");
        }
        saver.run();
    }

    /** True when every value is present and valid (type, range, enum name) and nothing else is there. */
    public boolean isCorrect(CommentedConfig config) {
        return countUnknown(config, List.of(), false) == 0
                && values.values().stream().allMatch(value -> value.isValid(raw(config, value.getPath())));
    }

    /**
     * Drops entries the spec does not define, clamps a number outside its range to the nearer end,
     * sets other missing or invalid values to their defaults (logging each corrected value) and
     * writes the comments; returns how many entries changed.
     */
    public int correct(CommentedConfig config) {
        int changes = countUnknown(config, List.of(), true);
        for (ConfigValue<?> value : values.values()) {
            Object current = raw(config, value.getPath());
            Object corrected = value.correct(current);
            if (corrected != current) {
                LOGGER.warn("Incorrect key {} was corrected from {} to {}", String.join(".", value.getPath()), current, corrected);
                config.set(value.getPath(), corrected);
                changes++;
            }
            if (value.comment != null) {
                config.setComment(value.getPath(), value.comment);
            }
        }
        levelComments.forEach((path, comment) -> {
            if (raw(config, path) instanceof UnmodifiableConfig) {
                config.setComment(path, comment);
            }
        });
        return changes;
    }

    CommentedConfig loadedConfig() {
        CommentedConfig current = config;
        if (current == null) {
            throw new IllegalStateException("Cannot use a config value before its config is loaded");
        }
        return current;
    }

    private int countUnknown(UnmodifiableConfig config, List<String> prefix, boolean remove) {
        int count = 0;
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            List<String> path = append(prefix, key);
            Object value = config.valueMap().get(key);
            if (value instanceof UnmodifiableConfig section && sections.contains(path)) {
                count += countUnknown(section, path, remove);
            } else if (!values.containsKey(path)) {
                if (remove) {
                    ((Config) config).remove(List.of(key));
                }
                count++;
            }
        }
        return count;
    }

    /** The value at the path, or null where the path is missing or runs through a non-table. */
    static Object raw(UnmodifiableConfig config, List<String> path) {
        Object current = config;
        for (String key : path) {
            if (!(current instanceof UnmodifiableConfig table)) {
                return null;
            }
            current = table.valueMap().get(key);
        }
        return current;
    }

    private static List<String> append(List<String> prefix, String key) {
        List<String> path = new ArrayList<>(prefix);
        path.add(key);
        return List.copyOf(path);
    }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();

        /** Comment lines for the next define or push. */
        public Builder comment(String... lines) {
            comment.clear();
            comment.addAll(Arrays.asList(lines));
            return this;
        }

        /** Opens a section (dots nest further); the pending comment becomes the section's comment. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (!comment.isEmpty()) {
                levelComments.put(List.copyOf(currentPath), commentText(List.of()));
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, commentText(List.of())));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max,
                    commentText(List.of("Range: " + min + " ~ " + max))));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max,
                    commentText(List.of("Range: " + min + " ~ " + max))));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            String allowed = Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", "));
            return add(new EnumValue<>(fullPath(path), defaultValue, commentText(List.of("Allowed Values: " + allowed))));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Unbalanced push()/pop(): still inside " + currentPath);
            }
            return new ForgeConfigSpec(Collections.unmodifiableMap(new LinkedHashMap<>(values)), Map.copyOf(levelComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (!value.isValid(value.toRaw())) {
                throw new IllegalArgumentException("Default of " + value.getPath() + " is not valid");
            }
            if (values.putIfAbsent(value.getPath(), value) != null) {
                throw new IllegalArgumentException("Config value " + value.getPath() + " is defined twice");
            }
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        /** Takes the pending comment; extra lines (range, allowed values) follow it. */
        private String commentText(List<String> extra) {
            List<String> lines = new ArrayList<>(comment);
            lines.addAll(extra);
            comment.clear();
            return lines.isEmpty() ? null : lines.stream().map(line -> " " + line).collect(Collectors.joining("\n"));
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One typed entry; get() reads the bound config every call, so a reload shows at once. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Throws IllegalStateException until the spec is loaded; a missing entry reads as the default. */
        public T get() {
            // Reads the config on every call; Forge's get caches the value until the config
            // reloads.
            Object raw = raw(spec().loadedConfig(), path);
            T value = raw == null ? null : fromRaw(raw);
            return value == null ? defaultValue : value;
        }

        /** Changes the value in memory; save() writes it to the file. */
        public void set(T value) {
            spec().loadedConfig().set(path, toRaw(Objects.requireNonNull(value, "value")));
        }

        public void save() {
            spec().save();
        }

        private ForgeConfigSpec spec() {
            if (spec == null) {
                throw new IllegalStateException("Cannot use config value " + path + " before its spec is built");
            }
            return spec;
        }

        Object toRaw() {
            return toRaw(defaultValue);
        }

        Object toRaw(T value) {
            return value;
        }

        /** The typed value, or null when the raw value has the wrong type. */
        T fromRaw(Object raw) {
            @SuppressWarnings("unchecked")
            T value = defaultValue.getClass().isInstance(raw) ? (T) raw : null;
            return value;
        }

        boolean isValid(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw);
        }

        /** The same object when valid, else a converted value, else the default. */
        Object correct(Object raw) {
            return isValid(raw) ? raw : toRaw();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer fromRaw(Object raw) {
            return raw instanceof Number number ? number.intValue() : null;
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof Integer value && value >= min && value <= max;
        }

        @Override
        Object correct(Object raw) {
            if (isValid(raw)) {
                return raw;
            }
            if (raw instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())) {
                return (int) Math.max(min, Math.min(max, number.doubleValue()));
            }
            return toRaw();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double fromRaw(Object raw) {
            return raw instanceof Number number ? number.doubleValue() : null;
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof Double value && value >= min && value <= max;
        }

        @Override
        Object correct(Object raw) {
            if (isValid(raw)) {
                return raw;
            }
            if (raw instanceof Number number) {
                return Math.max(min, Math.min(max, number.doubleValue()));
            }
            return toRaw();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, E defaultValue, String comment) {
            super(path, defaultValue, comment);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object toRaw(E value) {
            return value.name();
        }

        @Override
        E fromRaw(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    // Matches names exactly; Forge's defineEnum by default matches them ignoring
                    // case.
                    if (constant.name().equals(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof String && fromRaw(raw) != null;
        }

        @Override
        Object correct(Object raw) {
            if (isValid(raw)) {
                return raw;
            }
            E value = fromRaw(raw);
            return value != null ? value.name() : toRaw();
        }
    }
}
