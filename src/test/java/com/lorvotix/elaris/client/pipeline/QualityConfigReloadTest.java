package com.lorvotix.elaris.client.pipeline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;

import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/**
 * J2: a config change reaches the renderer only when the render thread runs the queued reload, and
 * only the changed keys are acted on: a fog change refreshes the shader features but asks for no
 * terrain rebuild, a water quality change does, and a change undone before the reload is none.
 */
class QualityConfigReloadTest {
    @Test
    void changesApplyOnTheRenderThreadForTheChangedKeysOnly() throws Exception {
        RenderSystem.initRenderThread();
        ModLoader.get().loadMods(TestGameDir.create("quality-reload"));
        // The config loaded with sky light on, and the shader features were read then.
        assertTrue(ElarisShaderFeatures.neoSkyCelestiaEnabled());
        // Sky light goes off before the baseline, so the features are stale until a reload runs.
        ElarisConfig.CLIENT.skyLightEnabled.set(false);
        QualityConfigReload.initialize();

        ElarisConfig.CLIENT.fogIntensity.set(0.4);
        invalidateFromAnotherThread();
        assertTrue(ElarisShaderFeatures.neoSkyCelestiaEnabled(), "applied before the render thread ran it");
        RenderSystem.replayQueue();
        assertFalse(ElarisShaderFeatures.neoSkyCelestiaEnabled(), "the fog change was not applied");
        assertFalse(terrainRebuildRequested(), "a fog change asked for a terrain rebuild");

        ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.HIGH);
        ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.STANDARD);
        invalidateFromAnotherThread();
        RenderSystem.replayQueue();
        assertFalse(terrainRebuildRequested(), "a change undone before the reload was applied");

        ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.HIGH);
        invalidateFromAnotherThread();
        assertFalse(terrainRebuildRequested());
        RenderSystem.replayQueue();
        assertTrue(terrainRebuildRequested(), "a water quality change asked for no terrain rebuild");
    }

    private static void invalidateFromAnotherThread() throws InterruptedException {
        Thread thread = new Thread(QualityConfigReload::invalidate, "config-writer");
        thread.start();
        thread.join();
    }

    /** The request ElarisShaderFallbackState keeps until the frame driver rebuilds the terrain. */
    private static boolean terrainRebuildRequested() throws ReflectiveOperationException {
        Field pending = ElarisShaderFallbackState.class.getDeclaredField("terrainRebuildPending");
        pending.setAccessible(true);
        return pending.getBoolean(null);
    }
}
