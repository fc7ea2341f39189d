/*
 * Loads the mod once into a test game directory, then checks Embeddium's video options from three
 * sides. Posting OptionGUIConstructionEvent must yield the four Elaris pages in order, with
 * translated names and tooltips. Changing controls and pressing Apply must write the values to
 * elaris-client.toml, which the test reads back from disk. Choosing an upscaler or an
 * anti-aliasing mode must each reset the other. option looks an option up by its elaris path on a
 * SodiumOptionsGUI and fails if no page has it, and select cycles an enum option to a value.
 */
package com.lorvotix.elaris.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoader;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J3: the Elaris pages join Embeddium's video settings through OptionGUIConstructionEvent; values
 * set through the controls and applied are written to config/elaris-client.toml.
 */
class EmbeddiumPagesTest {
    /**
     * Set once by loadMod and read by appliedValuesAreSaved after Apply.
     */
    static Path file;

    @BeforeAll
    static void loadMod() throws Exception {
        Path gameDir = TestGameDir.create("embeddium-pages");
        // Registers the calling thread as the render thread before the mods load.
        RenderSystem.initRenderThread();
        ModLoader.get().loadMods(gameDir);
        file = gameDir.resolve("config").resolve("elaris-client.toml");
    }

    @Test
    void thePagesJoinTheOptionsWithTranslatedText() {
        OptionGUIConstructionEvent event = new OptionGUIConstructionEvent();
        // The page list is filled only by listeners on the event bus, so it holds just what the
        // loaded mod added.
        OptionGUIConstructionEvent.BUS.post(event);
        List<OptionPage> pages = event.getPages();
        assertEquals(List.of("elaris:general", "elaris:quality", "elaris:performance", "elaris:advanced"),
                pages.stream().map(page -> page.getId().toString()).toList());
        assertEquals("Elaris Quality", pages.get(1).getName().getString());
        for (OptionPage page : pages) {
            for (Option<?> option : page.getOptions()) {
                // A missing translation leaves the raw key as the text, so any name starting with
                // the key prefix, or any tooltip containing it, means a lookup failed.
                assertFalse(option.getName().getString().startsWith("option.elaris."), option.getName().getString());
                assertFalse(option.getTooltip().getString().contains("desc.elaris."), option.getTooltip().getString());
            }
        }
        // The cycling control's names are indexed by enum ordinal; the label shown for STANDARD is
        // expected to be "Low", not the constant's name.
        assertEquals("Low", ((CyclingControl<?>) option(new SodiumOptionsGUI(null), "water_quality").getControl())
                .getNames()[ElarisConfig.WaterQuality.STANDARD.ordinal()].getString());
    }

    @Test
    void appliedValuesAreSaved() {
        SodiumOptionsGUI gui = new SodiumOptionsGUI(null);
        assertTrue(select(gui, "water_quality", ElarisConfig.WaterQuality.HIGH));
        // The slider takes whole percent, so 35 must be stored as an intensity of 0.35.
        assertTrue(((SliderControl) option(gui, "volumetric_fog_intensity").getControl()).setValueFromUser(35));
        // toggle returning true and the saved value being false means bloom started enabled.
        assertTrue(((TickBoxControl) option(gui, "bloom_enabled").getControl()).toggle());
        // Nothing reaches the file until Apply; the controls alone only change the GUI's pending
        // values.
        gui.pressApply();

        // The file is reopened from disk so the test checks what was written, not the in-memory
        // config.
        try (CommentedFileConfig saved = CommentedFileConfig.of(file)) {
            saved.load();
            assertEquals("HIGH", saved.get("water.quality"));
            assertEquals(0.35, ((Number) saved.get("AtmosphereFog.intensity")).doubleValue(), 1e-9);
            assertEquals(false, saved.get("lighting.bloom"));
        }
    }

    @Test
    void theUpscalerAndAntiAliasingClearEachOther() {
        SodiumOptionsGUI gui = new SodiumOptionsGUI(null);
        Option<?> upscaling = option(gui, "upscaling");
        Option<?> antialiasing = option(gui, "antialiasing");
        // Anti-aliasing is set first so the upscaler choice that follows has something to clear:
        // after ESS_QUALITY the anti-aliasing option reads OFF before any Apply.
        select(gui, "antialiasing", ElarisConfig.AntiAliasingMode.SMAA_4X);
        select(gui, "upscaling", ElarisConfig.UpscalerMethod.ESS_QUALITY);
        assertEquals(ElarisConfig.AntiAliasingMode.OFF, antialiasing.getValue());
        // The preset row is greyed out until an upscaler is chosen.
        assertTrue(option(gui, "upscaling_scale").isAvailable());
        gui.pressApply();
        assertEquals(ElarisConfig.UpscalerMethod.ESS_QUALITY, ElarisConfig.getUpscalerMethod());
        assertEquals(ElarisConfig.AntiAliasingMode.OFF, ElarisConfig.CLIENT.antiAliasingMode.get());

        // The reverse case: choosing SMAA_2X sets the upscaler back to OFF and greys out the
        // preset row again.
        select(gui, "antialiasing", ElarisConfig.AntiAliasingMode.SMAA_2X);
        assertEquals(ElarisConfig.UpscalerMethod.OFF, upscaling.getValue());
        assertFalse(option(gui, "upscaling_scale").isAvailable());
        gui.pressApply();
        assertEquals(ElarisConfig.UpscalerMethod.OFF, ElarisConfig.getUpscalerMethod());
        assertEquals(ElarisConfig.AntiAliasingMode.SMAA_2X, ElarisConfig.CLIENT.antiAliasingMode.get());
    }

    /**
     * Fails with the path in the message when findOption returns null.
     */
    private static Option<?> option(SodiumOptionsGUI gui, String path) {
        Option<?> option = gui.findOption(new ResourceLocation("elaris", path));
        assertTrue(option != null, path + " is on no page");
        return option;
    }

    /** Clicks the option's cycling button until it shows the value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean select(SodiumOptionsGUI gui, String path, Enum<?> value) {
        return ((CyclingControl) option(gui, path).getControl()).select(value);
    }
}
