/*
 * Writes a config file that asks for VANILLA water, upscaling and the Vulkan DLSS upscaler while
 * advanced experimental mode is off, then loads the mod on it. The test checks that loading forces
 * the upscaler OFF, Vulkan off and water disabled, yet keeps the stored VANILLA quality.
 */
package com.lorvotix.elaris.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorvotix.elaris.TestGameDir;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** J1: Loading forces off what the saved settings do not allow. */
class EnforceOnLoadTest {
    @Test
    void loadingForcesOffVulkanUpscalingAndVanillaWater() throws Exception {
        Path gameDir = TestGameDir.create("enforce");
        // The file is written before loadMods, so FML reads this text instead of creating a
        // default file.
        Path config = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(config.resolve("elaris-client.toml"), """
                [general]
                advancedExperimentalMode = false
                [water]
                enabled = true
                quality = "VANILLA"
                [performance]
                upscaling = true
                [vulkan]
                enabled = true
                upscaler = "DLSS"
                """);
        ModLoader.get().loadMods(gameDir);

        assertEquals(ElarisConfig.UpscalerMethod.OFF, ElarisConfig.getUpscalerMethod());
        assertFalse(ElarisConfig.CLIENT.experimentalVulkanEnabled.get());
        assertFalse(ElarisConfig.CLIENT.waterEnabled.get());
        // The chosen quality level survives: enforcement switches water off rather than changing
        // the quality.
        assertEquals(ElarisConfig.WaterQuality.VANILLA, ElarisConfig.CLIENT.waterQuality.get());
    }
}
