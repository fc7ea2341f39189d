package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.options.OptionPage. */
public class OptionPage {
    private final OptionIdentifier<Void> id;
    private final Component name;
    private final ImmutableList<Option<?>> options;

    public OptionPage(OptionIdentifier<Void> id, Component name, ImmutableList<OptionGroup> groups) {
        this.id = id;
        this.name = name;
        ImmutableList.Builder<Option<?>> all = ImmutableList.builder();
        for (OptionGroup group : groups) {
            all.addAll(group.getOptions());
        }
        this.options = all.build();
    }

    public OptionIdentifier<Void> getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    /** What both options screens do on Undo: every option goes back to its stored value. */
    public static void resetAll(List<OptionPage> pages) {
        for (OptionPage page : pages) {
            for (Option<?> option : page.getOptions()) {
                option.reset();
            }
        }
    }

    /** What both options screens do on Apply: writes every changed option, then saves each storage touched once. */
    public static void applyAll(List<OptionPage> pages) {
        Set<OptionStorage<?>> dirtyStorages = new LinkedHashSet<>();
        for (OptionPage page : pages) {
            for (Option<?> option : page.getOptions()) {
                if (option.hasChanged()) {
                    option.applyChanges();
                    dirtyStorages.add(option.getStorage());
                }
            }
        }
        for (OptionStorage<?> storage : dirtyStorages) {
            storage.save();
        }
    }

    /** Stand-in client hook: the option with this id on any of the pages, or null. */
    public static Option<?> find(List<OptionPage> pages, ResourceLocation id) {
        for (OptionPage page : pages) {
            for (Option<?> option : page.getOptions()) {
                if (option.getId().getModId().equals(id.m_135827_()) && option.getId().getPath().equals(id.m_135815_())) {
                    return option;
                }
            }
        }
        return null;
    }
}
