package org.embeddedt.embeddium.gui.frame.tab;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Embeddium's org.embeddedt.embeddium.gui.frame.tab.TabFrame. Tabs are grouped by mod id; the
 * selection survives a rebuild only through the shared title holder.
 */
public class TabFrame {
    private final Multimap<String, Tab<?>> tabs;
    private final AtomicReference<Component> tabSectionSelectedTab;
    private Tab<?> selectedTab;
    private List<Option<?>> shownOptions = List.of();

    public TabFrame(Multimap<String, Tab<?>> tabs, AtomicReference<Component> tabSectionSelectedTab) {
        this.tabs = tabs;
        this.tabSectionSelectedTab = tabSectionSelectedTab;
        Component remembered = tabSectionSelectedTab.get();
        Tab<?> initial = null;
        if (remembered != null) {
            for (Tab<?> tab : tabs.values()) {
                if (tab.title().getString().equals(remembered.getString())) {
                    initial = tab;
                    break;
                }
            }
        }
        if (initial == null && !tabs.isEmpty()) {
            initial = tabs.values().iterator().next();
        }
        this.selectedTab = initial;
        if (initial != null) {
            tabSectionSelectedTab.set(initial.title());
        }
        buildFrame();
    }

    public void setTab(Tab<?> tab) {
        this.selectedTab = tab;
        this.tabSectionSelectedTab.set(tab.title());
        buildFrame();
    }

    /** Lays out the selected tab: here, the option rows it shows. */
    public void buildFrame() {
        shownOptions = selectedTab != null && selectedTab.content() instanceof OptionPage page
                ? page.getOptions() : List.of();
    }

    public Tab<?> getSelectedTab() {
        return selectedTab;
    }

    public Collection<Tab<?>> getTabs() {
        return tabs.values();
    }

    public List<Option<?>> getShownOptions() {
        return shownOptions;
    }
}
