/*
 * Drives the advanced experimental mode tick box on the options screen opened through the elaris
 * config button, inside the transforming loader. Ticking it shows an ExperimentalModeWarningScreen
 * and leaves the value false until an answer is given. The first button confirms, returns to the
 * same options screen, and adds the experimental Vulkan status row that Apply saves. Unticking
 * goes straight through with no warning and removes the row. The second button declines and leaves
 * the box unticked. Each Apply is checked against the saved general.advancedExperimentalMode
 * value.
 */
package com.lorvotix.elaris.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.client.gui.embeddium.ExperimentalModeWarningScreen;
import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.file.Path;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;

import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;

/**
 * Runs in the transforming loader (ExperimentalModeTest): ticking advanced experimental mode opens
 * the warning; yes keeps it ticked and refreshes the pages in place with the Vulkan status row,
 * which Apply saves; unticking needs no warning; no leaves it unticked.
 */
public final class ExperimentalModeScenario {
    /**
     * The tick box under test; tick toggles it.
     */
    private static final ResourceLocation MODE = new ResourceLocation("elaris", "advanced_experimental_mode");
    /**
     * The option that must exist only while experimental mode is on, so it shows whether the pages
     * were rebuilt.
     */
    private static final ResourceLocation STATUS = new ResourceLocation("elaris", "experimental_vulkan_status");

    private ExperimentalModeScenario() {
    }

    public static void run() throws Exception {
        Minecraft minecraft = GlClient.windowless("experimental-mode");
        Path gameDir = minecraft.f_91069_.toPath();
        minecraft.m_91152_(ConfigScreenHandler.getScreenFactoryFor(
                ModList.get().getModContainerById("elaris").orElseThrow().getModInfo()).orElseThrow().apply(minecraft, null));
        EmbeddiumVideoOptionsScreen options = assertInstanceOf(EmbeddiumVideoOptionsScreen.class, minecraft.f_91080_);
        // The status row is absent at the start, so the mode begins off.
        assertNull(options.findOption(STATUS));

        // Ticking replaces the current screen with the warning instead of changing the value at
        // once.
        tick(options);
        ExperimentalModeWarningScreen warning = assertInstanceOf(ExperimentalModeWarningScreen.class, minecraft.f_91080_);
        GuiGraphics graphics = new GuiGraphics();
        warning.m_88315_(graphics, 0, 0, 0F);
        assertTrue(graphics.drawnText().contains("Turn on Advanced Experimental Mode?"), graphics.drawnText().toString());
        assertEquals(false, options.findOption(MODE).getValue());
        // Index 0 is the confirming button and index 1 the declining one, in the order buttons
        // returns them.
        Button yes = buttons(warning).get(0);
        assertEquals("Turn On", yes.getMessage().getString());
        yes.onPress();
        // The same screen instance is current again, so the pages were refreshed in place rather
        // than by opening a new options screen.
        assertSame(options, minecraft.f_91080_);
        assertEquals(true, options.findOption(MODE).getValue());
        assertNotNull(options.findOption(STATUS), "the pages were not refreshed with the experimental rows");
        // Apply is what persists the confirmed value, checked both in ElarisConfig and in the
        // saved file.
        options.pressApply();
        assertTrue(ElarisConfig.isAdvancedExperimentalModeEnabled());
        assertEquals(true, TestGameDir.savedConfig(gameDir, "general.advancedExperimentalMode"));
        assertNotNull(options.findOption(STATUS));

        // Turning the mode off shows no warning: the options screen stays current and the status
        // row goes at once.
        tick(options);
        assertSame(options, minecraft.f_91080_);
        assertNull(options.findOption(STATUS));
        options.pressApply();
        assertEquals(false, TestGameDir.savedConfig(gameDir, "general.advancedExperimentalMode"));

        tick(options);
        // Declining leaves the value false and adds no status row; Apply then saves false again.
        buttons(assertInstanceOf(ExperimentalModeWarningScreen.class, minecraft.f_91080_)).get(1).onPress();
        assertSame(options, minecraft.f_91080_);
        assertEquals(false, options.findOption(MODE).getValue());
        assertNull(options.findOption(STATUS));
        options.pressApply();
        assertEquals(false, TestGameDir.savedConfig(gameDir, "general.advancedExperimentalMode"));
    }

    private static void tick(EmbeddiumVideoOptionsScreen options) {
        // toggle must report a change, or the scenario fails here.
        assertTrue(((TickBoxControl) options.findOption(MODE).getControl()).toggle());
    }

    private static List<Button> buttons(ExperimentalModeWarningScreen screen) {
        // Keeps only the Button entries of m_6702_, in their order, so the warning's two answer
        // buttons can be taken by index.
        return screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }
}
