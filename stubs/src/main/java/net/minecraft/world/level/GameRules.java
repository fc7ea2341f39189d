package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's net.minecraft.world.level.GameRules: only the members Elaris uses. */
public class GameRules {
    public static final Key<BooleanValue> f_46134_ = new Key<>("f_46134_", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46140_ = new Key<>("f_46140_", () -> new BooleanValue(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // Makes a rule's default on first read; the game makes every rule up front.
        return (T) rules.computeIfAbsent(key, k -> k.defaultValue.get());
    }

    /** Stand-in for GameRules.Key: a rule's name and default value. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> defaultValue;

        Key(String id, Supplier<T> defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** Stand-in for GameRules.Value: a rule's current value. */
    public abstract static class Value<T extends Value<T>> {
    }

    /** Stand-in for GameRules.BooleanValue. */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /**
         * Ignores the server; the game's set also runs the rule's change callback with it.
         */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }
}
