package org.embeddedt.embeddium.client.gui.options;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Stand-in for Embeddium's org.embeddedt.embeddium.client.gui.options.OptionIdentifier: interned ids with value equality. */
public final class OptionIdentifier<T> {
    private static final Map<String, OptionIdentifier<?>> INTERNED = new HashMap<>();

    public static final OptionIdentifier<Void> EMPTY = create("", "");

    private final String modId;
    private final String path;
    private final Class<T> type;

    private OptionIdentifier(String modId, String path, Class<T> type) {
        this.modId = modId;
        this.path = path;
        this.type = type;
    }

    public static OptionIdentifier<Void> create(String modId, String path) {
        return create(modId, path, Void.class);
    }

    /** One id per (modId, path); asking for it again with another value class is an error. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> OptionIdentifier<T> create(String modId, String path, Class<T> type) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(type, "type");
        String key = modId + ":" + path;
        OptionIdentifier<?> existing = INTERNED.get(key);
        if (existing == null) {
            OptionIdentifier<T> id = new OptionIdentifier<>(modId, path, type);
            INTERNED.put(key, id);
            return id;
        }
        if (existing.type != type) {
            throw new IllegalArgumentException("Option id " + key + " already exists with type "
                    + existing.type.getName() + ", not " + type.getName());
        }
        return (OptionIdentifier<T>) existing;
    }

    public String getModId() {
        return modId;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof OptionIdentifier<?> other
                && modId.equals(other.modId) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * modId.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return modId + ":" + path;
    }
}
