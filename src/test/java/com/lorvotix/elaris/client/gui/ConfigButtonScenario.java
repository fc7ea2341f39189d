/*
 * Checks, inside the transforming loader, that the screen factory registered for the elaris mod's
 * config button builds a SodiumOptionsGUI. The frame that screen shows lists embeddium:general
 * first yet starts on elaris:general. The scenario then picks elaris:performance, shows a fresh
 * SodiumOptionsGUI built directly and expects that tab back, then uses the button factory again
 * and expects elaris:general. Each frame is read through shownFrame from f_91080_.
 */
package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.GlClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.function.BiFunction;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;

import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;
import org.embeddedt.embeddium.gui.frame.tab.Tab;
import org.embeddedt.embeddium.gui.frame.tab.TabFrame;

/**
 * Runs in the transforming loader (ConfigButtonTest): the Config button opens Embeddium's video
 * settings on elaris:general, though the vanilla page comes first; a tab the player picks is where
 * the settings reopen from another route.
 */
public final class ConfigButtonScenario {
    private ConfigButtonScenario() {
    }

    public static void run() throws Exception {
        Minecraft minecraft = GlClient.windowless("config-button");
        // Both orElseThrow calls end the scenario at once if no elaris container is loaded or it
        // registered no config screen factory.
        BiFunction<Minecraft, Screen, Screen> configButton = ConfigScreenHandler.getScreenFactoryFor(
                ModList.get().getModContainerById("elaris").orElseThrow().getModInfo()).orElseThrow();

        // A null parent screen is passed.
        Screen made = configButton.apply(minecraft, null);
        assertInstanceOf(SodiumOptionsGUI.class, made);
        minecraft.m_91152_(made);
        TabFrame frame = shownFrame(minecraft);
        assertEquals("embeddium:general", frame.getTabs().iterator().next().id().toString());
        assertEquals("elaris:general", frame.getSelectedTab().id().toString());

        Tab<?> performance = frame.getTabs().stream()
                .filter(tab -> tab.id().toString().equals("elaris:performance")).findFirst().orElseThrow();
        frame.setTab(performance);
        minecraft.f_91080_.m_7379_();
        // Built without the button factory, this screen is expected to reopen on the performance
        // tab picked just above.
        minecraft.m_91152_(new SodiumOptionsGUI(null));
        assertEquals("elaris:performance", shownFrame(minecraft).getSelectedTab().id().toString());

        // Going through the button factory again reselects elaris:general even though performance
        // was the last tab picked.
        minecraft.m_91152_(configButton.apply(minecraft, null));
        assertEquals("elaris:general", shownFrame(minecraft).getSelectedTab().id().toString());
    }

    /**
     * Fails unless f_91080_ holds an EmbeddiumVideoOptionsScreen, so every tab check also proves
     * which screen is current.
     */
    private static TabFrame shownFrame(Minecraft minecraft) {
        return assertInstanceOf(EmbeddiumVideoOptionsScreen.class, minecraft.f_91080_).getTabFrame();
    }
}
