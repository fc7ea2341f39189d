package com.lorvotix.elaris.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

/**
 * J6: ElarisConfigScreen (opened directly: no route in the mod opens it) shows the tabs of
 * ConfigScreenModel; clicking the engine pill or a card's pill flips the value and saves it.
 */
class ElarisConfigScreenTest {
    @Test
    void theStudioShowsTheModelAndItsClicksSave() throws Exception {
        Minecraft minecraft = GlClient.windowless("studio");
        Path gameDir = minecraft.f_91069_.toPath();
        ElarisConfigScreen screen = new ElarisConfigScreen(null);
        minecraft.m_91152_(screen);

        List<String> shown = drawn(screen);
        for (ConfigScreenModel.Tab tab : ConfigScreenModel.createTabs()) {
            assertTrue(shown.contains(tab.title().getString()), tab.title().getString() + " not in " + shown);
        }
        assertTrue(shown.contains("Atmospheric Fog"), shown.toString());
        assertTrue(shown.contains("ENGINE: ACTIVE"));

        // The layout ElarisConfigScreen draws: a centred panel, the engine pill (140x20) at its top
        // right, the first tab's cards from 76 below its top, each pill 56x18 at the card's top right.
        int panelWidth = Math.min(680, Math.max(340, screen.f_96543_ - 24));
        int panelHeight = Math.min(460, Math.max(260, screen.f_96544_ - 24));
        int panelX = (screen.f_96543_ - panelWidth) / 2;
        int panelY = (screen.f_96544_ - panelHeight) / 2;
        int right = panelX + panelWidth - 16;

        assertTrue(screen.m_6375_(right - 70, panelY + 20, 0));
        assertFalse(ElarisConfig.isEnabled());
        assertEquals(false, TestGameDir.savedConfig(gameDir, "general.enabled"));
        assertTrue(drawn(screen).contains("ENGINE: DISABLED"));

        assertTrue(screen.m_6375_(right - 12 - 28, panelY + 76 + 8 + 9, 0));
        assertFalse(ElarisConfig.CLIENT.fogEnabled.get());
        assertEquals(false, TestGameDir.savedConfig(gameDir, "AtmosphereFog.enabled"));
    }

    private static List<String> drawn(ElarisConfigScreen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0F);
        return graphics.drawnText();
    }
}
