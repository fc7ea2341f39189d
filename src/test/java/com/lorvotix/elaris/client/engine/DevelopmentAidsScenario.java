/*
 * Starts a windowless client, shows a title screen and checks that no world is opened. It then
 * gives the client a level and a player directly and posts 300 end-of-tick client events.
 * Afterwards the game must still be running, and the player position, the f_92062_ option, the
 * config keys and the absence of a screenshots folder must be as they were.
 */
package com.lorvotix.elaris.client.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Runs in the transforming loader (DevelopmentAidsTest): without their -Delaris.* properties the
 * development aids do nothing: the title screen opens no world, and 300 client ticks in a level
 * with a player leave the player, the options, the config and the game as they were.
 */
public final class DevelopmentAidsScenario {
    private DevelopmentAidsScenario() {
    }

    public static void run() throws Exception {
        Minecraft minecraft = GlClient.windowless("release-run");
        Path gameDir = minecraft.f_91069_.toPath();
        minecraft.m_91152_(new TitleScreen());
        assertNull(minecraft.m_91092_(), "a world was opened");
        assertInstanceOf(TitleScreen.class, minecraft.f_91080_);

        minecraft.m_91152_(null);
        minecraft.f_91073_ = new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2);
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_);
        // The config keys are taken before the ticks, so any value a tick handler changes shows up
        // in the comparison after them.
        Map<String, Object> config = Main.configKeys();
        for (int tick = 0; tick < 300; tick++) {
            // Only END-phase events are posted, and each one reaches whatever listeners are
            // registered on the Forge event bus.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertTrue(minecraft.isRunning(), "the game was asked to stop");
        assertEquals(Vec3.f_82478_, minecraft.f_91074_.m_20182_());
        assertFalse(minecraft.f_91066_.f_92062_, "the GUI was hidden");
        assertEquals(config, Main.configKeys());
        // The screenshots folder must not exist at all, not merely be empty, since the game
        // directory starts fresh.
        assertFalse(Files.exists(gameDir.resolve("screenshots")), "screenshots were written");
    }
}
