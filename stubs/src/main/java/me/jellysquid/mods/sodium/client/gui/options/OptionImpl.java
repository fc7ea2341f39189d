package me.jellysquid.mods.sodium.client.gui.options;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.OptionImpl: an option bound to a
 * storage. getValue/setValue work on a pending value; applyChanges writes it through the binding.
 */
public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final OptionIdentifier<T> id;
    private final Component name;
    private final Component tooltip;
    private final OptionImpact impact;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final BooleanSupplier enabled;
    private final Control<T> control;

    private T value;
    private T modifiedValue;

    @SuppressWarnings("unchecked")
    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.id = builder.id;
        this.name = builder.name;
        this.tooltip = builder.tooltip;
        this.impact = builder.impact;
        this.setter = builder.setter;
        this.getter = builder.getter;
        this.enabled = builder.enabled;
        reset();
        this.control = (Control<T>) builder.control.apply(this);
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(type, storage);
    }

    @Override
    public OptionIdentifier<T> getId() {
        return id;
    }

    @Override
    public Component getName() {
        return name;
    }

    @Override
    public Component getTooltip() {
        return tooltip;
    }

    @Override
    public OptionImpact getImpact() {
        return impact;
    }

    @Override
    public Control<T> getControl() {
        return control;
    }

    @Override
    public T getValue() {
        return modifiedValue;
    }

    @Override
    public void setValue(T value) {
        this.modifiedValue = value;
    }

    @Override
    public void reset() {
        this.value = getter.apply(storage.getData());
        this.modifiedValue = this.value;
    }

    @Override
    public OptionStorage<?> getStorage() {
        return storage;
    }

    @Override
    public boolean isAvailable() {
        return enabled == null || enabled.getAsBoolean();
    }

    @Override
    public boolean hasChanged() {
        return !Objects.equals(value, modifiedValue);
    }

    @Override
    public void applyChanges() {
        setter.accept(storage.getData(), modifiedValue);
        this.value = modifiedValue;
    }

    @Override
    public Collection<OptionFlag> getFlags() {
        // Always empty in this stub, whose builder has no setFlags; Sodium's OptionImpl returns
        // the flags given to its builder.
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        return "OptionImpl[" + id + "]";
    }

    /** Stand-in for OptionImpl.Builder. */
    public static class Builder<S, T> {
        private final Class<T> type;
        private final OptionStorage<S> storage;
        private OptionIdentifier<T> id;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private BooleanSupplier enabled;
        private Function<OptionImpl<S, T>, ? extends Control<?>> control;

        private Builder(Class<T> type, OptionStorage<S> storage) {
            this.type = Objects.requireNonNull(type, "type");
            this.storage = Objects.requireNonNull(storage, "storage");
        }

        public Builder<S, T> setId(ResourceLocation id) {
            this.id = OptionIdentifier.create(id.m_135827_(), id.m_135815_(), type);
            return this;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * The factory's result is typed Control&lt;?&gt; so that lambdas returning a raw CyclingControl keep the
         * builder's type arguments (with Control&lt;T&gt; javac erases the rest of the chain to a raw Builder).
         */
        public Builder<S, T> setControl(Function<OptionImpl<S, T>, ? extends Control<?>> control) {
            this.control = control;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public Builder<S, T> setEnabledPredicate(BooleanSupplier enabled) {
            this.enabled = enabled;
            return this;
        }

        public OptionImpl<S, T> build() {
            // Sodium's build also rejects a missing tooltip; this stub does not check the tooltip,
            // so getTooltip may return null.
            Objects.requireNonNull(id, "id must be set");
            Objects.requireNonNull(name, "name must be set");
            Objects.requireNonNull(setter, "binding must be set");
            Objects.requireNonNull(getter, "binding must be set");
            Objects.requireNonNull(control, "control must be set");
            return new OptionImpl<>(this);
        }
    }
}
