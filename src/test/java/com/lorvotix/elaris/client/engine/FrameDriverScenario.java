package com.lorvotix.elaris.client.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;

import com.lorvotix.elaris.client.atmosphere.AtmosphereLuts;
import com.lorvotix.elaris.client.lighting.KawaseSourceRegistry;
import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.ScreenSpaceEffects;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.temporal.QualityBudgetGuard;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;

import org.lwjgl.opengl.GL20;

/**
 * Runs in the transforming loader (FrameDriverTest): frames of the stand-in client at a small size,
 * each setting joined to the frame by ElarisEngine as the mod joins it. One client serves every
 * case; each case sets what it needs.
 */
public final class FrameDriverScenario {
    private static Minecraft minecraft;

    private FrameDriverScenario() {
    }

    /** Starts the client once with the F3 screen shown, and sets the upscaler, anti-aliasing and the other switches to off. */
    private static void reset() throws Exception {
        if (minecraft == null) {
            minecraft = GlClient.start("frame-driver", 96, 54);
            Main.enterLevel(minecraft);
            minecraft.f_91066_.f_92063_ = true;
        }
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
        ElarisConfig.CLIENT.advancedExperimentalModeEnabled.set(false);
        ElarisConfig.CLIENT.upscalingAutoByFrameTime.set(false);
        ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.OFF);
        ElarisConfig.CLIENT.essFgEnabled.set(false);
        ElarisConfig.CLIENT.gtaoEnabled.set(false);
        ElarisConfig.CLIENT.waterSsrEnabled.set(false);
        ElarisConfig.CLIENT.atmosphereQuality.set(ElarisConfig.EffectQuality.MEDIUM);
    }

    /** Applies the changed settings as the options screen does, then draws the frames. */
    private static List<String> frames(int count) {
        QualityConfigReload.invalidate();
        List<String> debug = List.of();
        for (int i = 0; i < count; i++) {
            debug = Main.frame(minecraft);
            // The world endpoint is back in place before the HUD and presentation.
            assertInstanceOf(MainTarget.class, minecraft.m_91385_());
        }
        return debug;
    }

    /** SMAA jitters the level's projection and changes the frame; off leaves both as they are. */
    public static void antiAliasing() throws Exception {
        reset();
        frames(3);
        assertEquals(0F, RenderSystem.getProjectionMatrix().m20());
        int[] plain = GlClient.image(minecraft.m_91385_());
        ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.SMAA_4X);
        frames(3);
        assertNotEquals(0F, RenderSystem.getProjectionMatrix().m20(), "the SMAA projection is not jittered");
        assertFalse(Arrays.equals(plain, GlClient.image(minecraft.m_91385_())), "SMAA left the frame as it was");
    }

    /** ESS performance and quality draw the world at the render scale and resolve it at full size. */
    public static void upscaling() throws Exception {
        reset();
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE);
        frames(2);
        assertEquals(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE, SpatialSuperResolution.activeMethod());
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
        frames(3);
        assertEquals(ElarisConfig.UpscalerMethod.ESS_QUALITY, SpatialSuperResolution.activeMethod(),
                "the temporal resolve did not run");
        assertEquals(96, minecraft.m_91385_().f_83915_);
    }

    /** A Vulkan upscaler, whose SDK cannot load here, leaves the frame on OpenGL and F3 says why. */
    public static void vulkanFallback() throws Exception {
        reset();
        ElarisConfig.CLIENT.advancedExperimentalModeEnabled.set(true);
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.FSR31);
        List<String> debug = frames(2);
        assertEquals(ElarisConfig.UpscalerMethod.OFF, SpatialSuperResolution.activeMethod());
        assertEquals("hardware", SpatialSuperResolution.bypassReason());
        String f3 = String.join(" ", debug).replaceAll("\u00a7.", "");
        assertTrue(f3.contains("Processing: OpenGL") && f3.contains("upscaler is not available"), f3);
    }

    /** Automatic upscaling times native and upscaled frames, then keeps upscaling only if it saves time. */
    public static void budgetGuard() throws Exception {
        reset();
        ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE);
        ElarisConfig.CLIENT.upscalingAutoByFrameTime.set(true);
        frames(1);
        long end = System.nanoTime() + 20_000_000_000L;
        while (!QualityBudgetGuard.hasComparison() && System.nanoTime() < end) frames(1);
        assertTrue(QualityBudgetGuard.hasComparison(), QualityBudgetGuard.nativeReason());
        frames(1);
        boolean kept = QualityBudgetGuard.nativeReason().equals("saving");
        assertEquals(kept ? ElarisConfig.UpscalerMethod.ESS_PERFORMANCE : ElarisConfig.UpscalerMethod.OFF,
                SpatialSuperResolution.activeMethod(), QualityBudgetGuard.nativeReason());
    }

    /** The frame-generation switch starts the real-frame measurements; off, the system is off. */
    public static void frameGeneration() throws Exception {
        reset();
        frames(2);
        assertEquals("off", TemporalFrameSystem.statusKey());
        ElarisConfig.CLIENT.essFgEnabled.set(true);
        frames(30);
        assertNotEquals("warming", TemporalFrameSystem.statusKey(), TemporalFrameSystem.timingDiagnostics());
        assertNotEquals("off", TemporalFrameSystem.statusKey());
    }

    /** GTAO builds the depth hierarchy in the frame and shades it; off, neither happens. */
    public static void screenSpaceEffects() throws Exception {
        reset();
        frames(2);
        assertFalse(ScreenSpaceEffects.depthReady());
        int[] plain = GlClient.image(minecraft.m_91385_());
        ElarisConfig.CLIENT.gtaoEnabled.set(true);
        frames(2);
        assertTrue(ScreenSpaceEffects.depthReady(), "no depth hierarchy this frame");
        assertFalse(Arrays.equals(plain, GlClient.image(minecraft.m_91385_())), "GTAO left the frame as it was");
        // At HIGH, without material reflections, the AO filter blends the previous frames' AO.
        ElarisConfig.CLIENT.gtaoQuality.set(ElarisConfig.EffectQuality.HIGH);
        frames(3);
        ElarisConfig.CLIENT.gtaoQuality.set(ElarisConfig.EffectQuality.MEDIUM);
        int filter = ShaderManager.getGtaoDenoiseShader().m_108943_();
        int[] history = new int[1];
        GL20.glGetUniformiv(filter, GL20.glGetUniformLocation(filter, "HistoryValid"), history);
        assertEquals(1, history[0], "HIGH AO never blends its history");
    }

    /** HIGH atmosphere quality builds its lookup tables and keeps HIGH; the frame changes. */
    public static void atmosphereLuts() throws Exception {
        reset();
        ElarisConfig.CLIENT.atmosphereQuality.set(ElarisConfig.EffectQuality.MINIMUM);
        frames(2);
        int[] minimum = GlClient.image(minecraft.m_91385_());
        ElarisConfig.CLIENT.atmosphereQuality.set(ElarisConfig.EffectQuality.HIGH);
        frames(2);
        assertEquals(ElarisConfig.EffectQuality.HIGH, AtmosphereLuts.quality(), "the LUTs failed and quality was lowered");
        assertFalse(Arrays.equals(minimum, GlClient.image(minecraft.m_91385_())));
    }

    /** A lighting program that fails falls back to Low lighting and the terrain is rebuilt once. */
    public static void shaderFallback() throws Exception {
        reset();
        ElarisConfig.CLIENT.lightingQuality.set(ElarisConfig.LightingQuality.HIGH);
        frames(2);
        int rebuilds = minecraft.f_91060_.rebuilds();
        LightingQualityState.disable(new IllegalStateException("test: the High lighting program failed"));
        frames(2);
        assertFalse(LightingQualityState.high());
        assertEquals(rebuilds + 1, minecraft.f_91060_.rebuilds());
    }

    /**
     * With the single-pass capture chosen, the terrain and entity programs write the sky component
     * in the level draw, so the shadowless scene is made without the legacy pass.
     */
    public static void skyCapture() throws Exception {
        reset();
        long fallbacks = SkyComponentCapture.fallbackFrames();
        long captures = SkyComponentCapture.optimizedFrames();
        ElarisConfig.CLIENT.advancedExperimentalModeEnabled.set(true);
        ElarisConfig.CLIENT.singleWorldShadowCapture.set(true);
        ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.OFF);
        ElarisConfig.CLIENT.gpuShadowsEnabled.set(false);
        ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(false);
        ElarisConfig.CLIENT.lightingQuality.set(ElarisConfig.LightingQuality.LOW);
        ElarisEngine.markShadowlessCaptureDirty();
        frames(1);
        assertEquals(captures + 1, SkyComponentCapture.optimizedFrames(), SkyComponentCapture.failureReason());
        assertEquals(fallbacks, SkyComponentCapture.fallbackFrames());
        assertTrue(ElarisEngine.getShadowlessSceneDepthTextureId() > 0);
    }

    /** The bloom glows round the sources the registry holds: a source it drops stops glowing. */
    public static void bloomSources() throws Exception {
        reset();
        minecraft.f_91063_.m_109153_().place(26.5, 68.0, 4.5, 0F, 90F);
        frames(2);
        int[] glowing = GlClient.image(minecraft.m_91385_());
        frames(1);
        assertArrayEquals(glowing, GlClient.image(minecraft.m_91385_()));
        ClientLevel level = minecraft.f_91073_;
        KawaseSourceRegistry.get().setLevel(level);
        frames(1);
        assertFalse(Arrays.equals(glowing, GlClient.image(minecraft.m_91385_())), "the dropped sea lantern still glows");
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) KawaseSourceRegistry.get().addChunk(level, level.m_6325_(x, z));
        frames(1);
        assertArrayEquals(glowing, GlClient.image(minecraft.m_91385_()));
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 0F, 32F);
    }
}
