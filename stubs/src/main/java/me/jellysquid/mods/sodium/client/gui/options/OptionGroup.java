package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.OptionGroup. */
public class OptionGroup {
    private final OptionIdentifier<Void> id;
    private final ImmutableList<Option<?>> options;

    private OptionGroup(OptionIdentifier<Void> id, ImmutableList<Option<?>> options) {
        this.id = id;
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public OptionIdentifier<Void> getId() {
        return id;
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    /** Stand-in for OptionGroup.Builder. */
    public static class Builder {
        private OptionIdentifier<Void> id = OptionIdentifier.EMPTY;
        private final ImmutableList.Builder<Option<?>> options = ImmutableList.builder();
        private int count;

        public Builder setId(ResourceLocation id) {
            this.id = OptionIdentifier.create(id.m_135827_(), id.m_135815_());
            return this;
        }

        public Builder add(Option<?> option) {
            options.add(option);
            count++;
            return this;
        }

        public OptionGroup build() {
            // A builder with no options added throws IllegalStateException in this stub, unlike
            // Sodium, whose builder rejects an empty group with IllegalArgumentException.
            if (count == 0) {
                throw new IllegalStateException("Option group " + id + " has no options");
            }
            return new OptionGroup(id, options.build());
        }
    }
}
