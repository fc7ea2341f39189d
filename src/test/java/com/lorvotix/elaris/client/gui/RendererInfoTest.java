/*
 * Posts a CustomizeGuiOverlayEvent.DebugText over a copy of fixed game lines and checks what
 * listeners add. With f_92063_ true, a blank line and an [Elaris] block follow the five game
 * lines, reporting renderer, selected and active upscaler, frame generation and water. With it
 * false the lines come back unchanged.
 */
package com.lorvotix.elaris.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** J7: with F3 on, the debug text gets the translated [Elaris] block after the display lines; with F3 off, nothing. */
class RendererInfoTest {
    /**
     * These five lines stand for the game's own right-hand text; they must stay first and
     * unchanged in both cases.
     */
    private static final List<String> GAME_LINES = List.of("Java: 17", "", "Display: 854x480 (Mesa)", "llvmpipe", "4.5 Mesa");

    @Test
    void theF3ScreenShowsTheElarisBlockOnlyWhenOpen() throws Exception {
        Minecraft minecraft = GlClient.windowless("renderer-info");
        // These settings decide the block's wording: the selected upscaler is reported separately
        // from the active one, which reads Off here.
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
        ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.HIGH);
        ElarisConfig.CLIENT.essFgEnabled.set(true);

        minecraft.f_91066_.f_92063_ = true;
        List<String> right = debugText();
        assertEquals(GAME_LINES, right.subList(0, 5));
        assertEquals("", right.get(5));
        assertEquals("[Elaris]", right.get(6));
        // Long lines wrap at a space into rows; joined back they read as one line.
        String block = String.join(" ", right.subList(6, right.size()));
        for (String line : List.of("Renderer: OpenGL", "Upscaler selected: ESS Quality", "Upscaler active: Off",
                "Frame generation: Measuring frame times", "Water: Off")) {
            assertTrue(block.contains(line), line + " not in " + block);
        }

        minecraft.f_91066_.f_92063_ = false;
        assertEquals(GAME_LINES, debugText());
    }

    private static List<String> debugText() {
        // A mutable copy, since listeners append to the list they are given.
        ArrayList<String> right = new ArrayList<>(GAME_LINES);
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(right));
        // Strips each section sign and the one character after it, removing formatting codes
        // before the text is compared.
        return right.stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }
}
