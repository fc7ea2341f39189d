package me.jellysquid.mods.sodium.client.gui;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpact;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpl;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;
import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI: collects its own page and the
 * pages OptionGUIConstructionEvent listeners add; on init it hands them to EmbeddiumVideoOptionsScreen.
 */
public class SodiumOptionsGUI extends Screen {
    private final Screen prevScreen;
    private final List<OptionPage> pages = new ArrayList<>();
    private OptionPage currentPage;

    public SodiumOptionsGUI(Screen prevScreen) {
        super(Component.m_237115_("options.videoTitle"));
        this.prevScreen = prevScreen;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91066_ != null) {
            // Sodium fills this screen with General, Quality, Performance and Advanced pages of
            // many options; this stub adds only one General page holding the vsync option, and
            // only when a Minecraft instance with its Options exists.
            pages.add(generalPage(minecraft.f_91066_));
        }
        OptionGUIConstructionEvent event = new OptionGUIConstructionEvent();
        OptionGUIConstructionEvent.BUS.post(event);
        pages.addAll(event.getPages());
        if (!pages.isEmpty()) {
            setPage(pages.get(0));
        }
    }

    /** The vanilla-side page: one option bound to the game's Options (which the stand-in does not write to disk). */
    private static OptionPage generalPage(Options options) {
        OptionStorage<Options> storage = new OptionStorage<>() {
            @Override
            public Options getData() {
                return options;
            }

            @Override
            public void save() {
            }
        };
        OptionGroup window = OptionGroup.createBuilder()
                .setId(new ResourceLocation("minecraft", "window"))
                .add(OptionImpl.createBuilder(boolean.class, storage)
                        .setId(new ResourceLocation("minecraft", "vsync"))
                        .setName(Component.m_237115_("options.vsync"))
                        .setTooltip(Component.m_237115_("sodium.options.v_sync.tooltip"))
                        .setControl(TickBoxControl::new)
                        .setBinding((opts, value) -> opts.m_231817_().m_231514_(value), opts -> opts.m_231817_().m_231551_())
                        .setImpact(OptionImpact.VARIES)
                        .build())
                .build();
        return new OptionPage(OptionIdentifier.create("embeddium", "general"), Component.m_237115_("stat.generalButton"),
                ImmutableList.of(window));
    }

    @Override
    protected void m_7856_() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) {
            minecraft.m_91152_(new EmbeddiumVideoOptionsScreen(prevScreen, pages));
        }
    }

    public void setPage(OptionPage page) {
        this.currentPage = page;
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

    public OptionPage getCurrentPage() {
        return currentPage;
    }
}
