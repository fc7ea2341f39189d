package org.embeddedt.embeddium.gui;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.gui.frame.components.SearchTextFieldModel;
import org.embeddedt.embeddium.gui.frame.tab.Tab;
import org.embeddedt.embeddium.gui.frame.tab.TabFrame;

/**
 * Stand-in for Embeddium's org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen: one tab per page in a
 * TabFrame, with apply and undo over every option. No widgets are drawn.
 */
public class EmbeddiumVideoOptionsScreen extends Screen {
    private final Screen prevScreen;
    private final List<OptionPage> pages;
    private final SearchTextFieldModel searchTextModel;
    private final AtomicReference<Component> tabSectionSelectedTab = new AtomicReference<>();
    private TabFrame tabFrame;

    public EmbeddiumVideoOptionsScreen(Screen prevScreen, List<OptionPage> pages) {
        super(Component.m_237115_("options.videoTitle"));
        this.prevScreen = prevScreen;
        this.pages = new ArrayList<>(pages);
        this.searchTextModel = new SearchTextFieldModel(this.pages, this);
    }

    @Override
    protected void m_7856_() {
        rebuildUI();
    }

    public void rebuildUI() {
        Multimap<String, Tab<?>> tabs = LinkedHashMultimap.create();
        for (OptionPage page : pages) {
            tabs.put(page.getId().getModId(), new Tab<>(page.getId(), page.getName(), page));
        }
        this.tabFrame = new TabFrame(tabs, tabSectionSelectedTab);
    }

    /** Done: back to the screen this one was opened from. */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(prevScreen);
        }
    }

    private void undoChanges() {
        OptionPage.resetAll(pages);
    }

    private void applyChanges() {
        OptionPage.applyAll(pages);
    }

    // ---- for the stand-in client and tests, acting as the player ----

    /** The option with this id on any page, or null. */
    public Option<?> findOption(ResourceLocation id) {
        return OptionPage.find(pages, id);
    }

    /** The Apply button. */
    public void pressApply() {
        applyChanges();
    }

    /** The Undo button. */
    public void pressUndo() {
        undoChanges();
    }

    /** The frame built by the last rebuildUI, or null before the screen's init ran. */
    public TabFrame getTabFrame() {
        return tabFrame;
    }

    public SearchTextFieldModel getSearchTextModel() {
        return searchTextModel;
    }
}
