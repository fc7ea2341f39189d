package org.embeddedt.embeddium.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import org.embeddedt.embeddium.api.eventbus.EventHandlerRegistrar;

/** Stand-in for Embeddium's org.embeddedt.embeddium.api.OptionGUIConstructionEvent: posted while the options GUI builds its pages. */
public final class OptionGUIConstructionEvent {
    public static final EventHandlerRegistrar<OptionGUIConstructionEvent> BUS = new EventHandlerRegistrar<>();

    private final List<OptionPage> pages = new ArrayList<>();

    public void addPage(OptionPage page) {
        pages.add(page);
    }

    public List<OptionPage> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
