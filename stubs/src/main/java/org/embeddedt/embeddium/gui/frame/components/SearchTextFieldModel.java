package org.embeddedt.embeddium.gui.frame.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;

/** Stand-in for Embeddium's org.embeddedt.embeddium.gui.frame.components.SearchTextFieldModel: searches the pages it was given. */
public class SearchTextFieldModel {
    private final Collection<OptionPage> pages;
    private final EmbeddiumVideoOptionsScreen screen;

    public SearchTextFieldModel(Collection<OptionPage> pages, EmbeddiumVideoOptionsScreen screen) {
        this.pages = pages;
        this.screen = screen;
    }

    /** Options whose displayed name contains the text, ignoring case. */
    public List<Option<?>> search(String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        List<Option<?>> found = new ArrayList<>();
        for (OptionPage page : pages) {
            for (Option<?> option : page.getOptions()) {
                if (option.getName().getString().toLowerCase(Locale.ROOT).contains(needle)) {
                    found.add(option);
                }
            }
        }
        return found;
    }
}
