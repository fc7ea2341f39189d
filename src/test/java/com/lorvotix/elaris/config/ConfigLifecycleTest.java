/*
 * Loads the mod once through FML into a fresh game directory, then checks the life of the client
 * config file in a fixed order. The file is created with defaults, written back by save, and the
 * upscaler and anti-aliasing settings exclude each other. Finally an edit on disk arrives as a
 * Reloading event. The tests share the static file path and the loaded config, and each relies on
 * what earlier tests left, so the @Order numbers must be kept. The reload test sees its changes
 * take full effect only after RenderSystem.replayQueue runs the queued work.
 */
package com.lorvotix.elaris.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J1: the mod loads through FML, which creates, saves and reloads config/elaris-client.toml. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigLifecycleTest {
    /**
     * Set once in loadMod and read by every test. It points at config/elaris-client.toml under
     * this class's own game directory.
     */
    static Path file;

    @BeforeAll
    static void loadMod() throws Exception {
        Path gameDir = TestGameDir.create("lifecycle");
        // Called before loadMods, so the render thread is initialised on this thread before the
        // mod loads.
        RenderSystem.initRenderThread();
        ModLoader.get().loadMods(gameDir);
        file = gameDir.resolve("config").resolve("elaris-client.toml");
    }

    @Test
    @Order(1)
    void firstLoadCreatesTheFileWithTheDefaults() {
        // The spec is loaded only once FML has attached a config to it, so this fails if loadMods
        // never reached the config.
        assertTrue(ElarisConfig.CLIENT_SPEC.isLoaded());
        try (CommentedFileConfig saved = CommentedFileConfig.of(file)) {
            saved.load();
            // isCorrect checks the file just read from disk against every spec entry, so a key
            // missing or out of range on first load fails here.
            assertTrue(ElarisConfig.CLIENT_SPEC.isCorrect(saved));
            // Keys are dotted section.key paths. The stored number may come back as another Number
            // type, hence the cast and doubleValue.
            assertEquals(1.0, ((Number) saved.get("AtmosphereFog.intensity")).doubleValue());
            assertEquals(ElarisConfig.WaterQuality.STANDARD, saved.getEnum("water.quality", ElarisConfig.WaterQuality.class));
        }
        assertEquals(ElarisConfig.UpscalerMethod.OFF, ElarisConfig.getUpscalerMethod());
    }

    @Test
    @Order(2)
    void aSavedValueIsReadBackFromTheFile() {
        // This changes only the in-memory value. save writes it out, and the fresh
        // CommentedFileConfig below reads the disk rather than the spec's cached config.
        ElarisConfig.CLIENT.fogIntensity.set(0.5);
        ElarisConfig.save();
        try (CommentedFileConfig saved = CommentedFileConfig.of(file)) {
            saved.load();
            assertEquals(0.5, ((Number) saved.get("AtmosphereFog.intensity")).doubleValue());
        }
    }

    /** The upscaler method is stored as the ESS and Vulkan keys, and excludes anti-aliasing. */
    @Test
    @Order(3)
    void upscalerAndAntiAliasingExcludeEachOther() {
        // Trace: DLSS sets anti-aliasing to OFF; ESS_PERFORMANCE stays an upscaler; then SMAA_4X
        // puts the upscaler back to OFF. So each setter clears the other side.
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.DLSS);
        assertEquals(ElarisConfig.UpscalerMethod.DLSS, ElarisConfig.getUpscalerMethod());
        assertEquals(ElarisConfig.AntiAliasingMode.OFF, ElarisConfig.CLIENT.antiAliasingMode.get());
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE);
        assertEquals(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE, ElarisConfig.getUpscalerMethod());
        ElarisConfig.setAntiAliasingMode(ElarisConfig.AntiAliasingMode.SMAA_4X);
        assertEquals(ElarisConfig.UpscalerMethod.OFF, ElarisConfig.getUpscalerMethod());
        ElarisConfig.setAntiAliasingMode(ElarisConfig.AntiAliasingMode.SMAA_2X);
        // Saved so that the file on disk holds this state when test 4 edits it.
        ElarisConfig.save();
    }

    /**
     * An edit on disk reaches the mod as Reloading, which on the client only queues the reload
     * pass: the disabled features are enforced, and the changes applied, when the render thread
     * runs it.
     */
    @Test
    @Order(4)
    void reloadingOnTheClientOnlyInvalidates() throws Exception {
        // Sets up the reload handling and refreshes the shader features before the edit, so the
        // sky feature starts out enabled.
        QualityConfigReload.initialize();
        ElarisShaderFeatures.refreshNow();
        assertTrue(ElarisShaderFeatures.neoSkyCelestiaEnabled());
        CountDownLatch reloaded = new CountDownLatch(1);
        // Registered on the mod's own event bus. The latch lets the test wait for FML's file
        // watcher, whose Reloading event arrives on another thread.
        ModList.get().getModContainerById("elaris").orElseThrow().getEventBus()
                .addListener((ModConfigEvent.Reloading event) -> reloaded.countDown());

        String text = Files.readString(file);
        // The replacements rely on the exact text that save wrote, including spacing and quotes.
        // If neither string matches, nothing changes and the asserts below fail.
        Files.writeString(file, text.replace("quality = \"STANDARD\"", "quality = \"VANILLA\"")
                .replace("skyLight = true", "skyLight = false"));
        // Waits up to 10 seconds. False means no Reloading event reached the mod.
        assertTrue(reloaded.await(10, TimeUnit.SECONDS));

        // Right after the event the raw quality is already VANILLA, but waterEnabled and the sky
        // feature are unchanged: enforcement and the feature refresh are still waiting in the
        // render queue.
        assertEquals(ElarisConfig.WaterQuality.VANILLA, ElarisConfig.CLIENT.waterQuality.get());
        assertTrue(ElarisConfig.CLIENT.waterEnabled.get());
        assertTrue(ElarisShaderFeatures.neoSkyCelestiaEnabled());

        // Runs the queued reload pass on this thread. Only then is water switched off (quality is
        // VANILLA) and the sky feature disabled (skyLight is false).
        RenderSystem.replayQueue();
        assertFalse(ElarisConfig.CLIENT.waterEnabled.get());
        assertFalse(ElarisShaderFeatures.neoSkyCelestiaEnabled());
    }
}
