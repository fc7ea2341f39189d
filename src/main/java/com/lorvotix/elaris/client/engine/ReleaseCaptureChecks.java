/*
 * Runs a scripted render check inside the client when the `elaris.releaseTest` system property is
 * set, driven by a client tick counter. A title-screen hook first checks the run directory. A
 * render hook installs a GL debug callback that counts GL errors. The tick handler then moves
 * through timed stages (sky upscaler presets, water reflection quality, lighting and color grade,
 * pause and reload, and an optional extended stage). Each stage changes config, captures a
 * screenshot with a state line, and reports profiler timings. `waterMetrics` and
 * `injectWaterFailure` are polled from elsewhere and only act inside their tick windows.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.RenderPassProfiler;
import com.lorvotix.elaris.client.pipeline.TextureUploadState;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class ReleaseCaptureChecks {
    /**
     * Read once when the class loads, so setting the property later has no effect; every hook
     * returns early when it is false.
     */
    private static final boolean ENABLED = Boolean.getBoolean("elaris.releaseTest");
    private static boolean loaded;
    /**
     * Counts only ticks where both `f_91073_` and `f_91074_` are non-null. Every stage boundary
     * below is measured on this counter, which may also jump forward at tick 251.
     */
    private static int ticks;
    private static int errors;
    /**
     * Starts at -1 so the first eligible tick never matches it; it stops `waterMetrics` from
     * reading the texture twice in one tick.
     */
    private static int metricsTick = -1;
    /**
     * Never reset, so at most three failures are injected per game session.
     */
    private static int injectedFailures;
    private static GLDebugMessageCallback callback;

    @SubscribeEvent
    public static void screen(final ScreenEvent.Init.Post event) {
        if (ENABLED && !loaded && event.getScreen() instanceof TitleScreen) {
            final var mc = Minecraft.m_91087_();
            // `Path.endsWith(String)` compares whole name elements, so a directory named
            // `my-release-run` fails and throws.
            if (!mc.f_91069_.toPath().toAbsolutePath().normalize().endsWith("release-run")) {
                throw new IllegalStateException("Release test requires its isolated directory");
            }
            // Set before the call below, so later title-screen inits never start the test again.
            loaded = true;
            mc.m_231466_().m_233133_(event.getScreen(), "Release Test");
        }
    }

    @SubscribeEvent
    public static void render(final TickEvent.RenderTickEvent event) {
        // The `callback == null` check installs the callback once. It needs GL 4.3 capabilities;
        // without them `errors` stays 0 for the whole run.
        if (ENABLED && event.phase == TickEvent.Phase.END && callback == null
                && GL.getCapabilities().OpenGL43) {
            // Only GL errors are counted; the first few also print a stack trace of the caller.
            callback = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                if (type != GL43.GL_DEBUG_TYPE_ERROR) return; errors++;
                if (errors <= 5) {
                    System.err.println("[ReleaseCheck] GL error " + GLDebugMessageCallback.getMessage(length, message));
                    new Exception("GL caller").printStackTrace();
                }
            });
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT);
            // Synchronous output runs the callback inside the failing GL call, so the printed
            // stack trace shows the code that issued it.
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL43.glDebugMessageCallback(callback, 0L);
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        ticks++;
        // Diagnostic and quick runs skip ahead to the water and extended stages.
        if (ticks == 251 && Boolean.getBoolean("elaris.releaseDiag")) ticks = 1380;
        if (ticks == 251 && Boolean.getBoolean("elaris.releaseQuick")) ticks = 3080;
        // Reached in full and diagnostic runs, 20 ticks before the water stage at 1400. Quick runs
        // jump past it.
        if (ticks == 1380) {
            mc.m_91092_().execute(() -> {
                final var world = mc.m_91092_().m_129783_();
                // Fills a 13 by 16 column area (x 1128–1140, z 1660–1675): one block kind at y 71,
                // another at y 72, and a third from y 73 to 80.
                for (int x = 1128; x <= 1140; x++) for (int z = 1660; z <= 1675; z++) {
                    world.m_7731_(new BlockPos(x, 71, z), Blocks.f_50069_.m_49966_(), 3);
                    world.m_7731_(new BlockPos(x, 72, z), Blocks.f_49990_.m_49966_(), 3);
                    for (int y = 73; y <= 80; y++) world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
                for (int x = 1128; x <= 1140; x++) for (int y = 72; y <= 78; y++) {
                    // Splits the wall at z 1660 into three bands: x 1128–1132, 1133–1136 and
                    // 1137–1140.
                    var block = x < 1133 ? Blocks.f_50504_ : x < 1137 ? Blocks.f_50495_ : Blocks.f_50501_;
                    world.m_7731_(new BlockPos(x, y, 1660), block.m_49966_(), 3);
                }
                var player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // Places the player at the same yaw 180 and pitch 17 that the water stage
                // reapplies every tick.
                if (player != null) player.m_8999_(world, 1134, 75, 1672, 180f, 17f);
            });
        }
        if (ticks == 1) {
            mc.f_91066_.f_92062_ = true; mc.f_91066_.m_232035_().m_231514_(260);
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
            mc.m_91092_().execute(() -> {
                var world = mc.m_91092_().m_129783_();
                world.m_8615_(4000L);
                world.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, mc.m_91092_());
                var player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                if (player != null) player.m_8999_(world, 1134.327, 75, 1673.180, 125.7f, -35f);
            });
            QualityConfigReload.invalidate();
        }
        // Negative below tick 120, but it is only used inside the guarded block. Example: tick 760
        // gives phase 4, so ESS_QUALITY with `essPreset.values()[1]`.
        final int phase = (ticks - 120) / 160;
        if (ticks >= 120 && ticks < 1400) {
            // Each 160-tick phase changes settings at offset 0, captures at 130 and reports
            // timings at 159. The gap lets the new settings settle before the capture.
            if ((ticks - 120) % 160 == 0) {
                ElarisConfig.setUpscalerMethod(phase < 4
                        ? ElarisConfig.UpscalerMethod.ESS_PERFORMANCE
                        : ElarisConfig.UpscalerMethod.ESS_QUALITY);
                // `1 + phase % 4` cycles indices 1 to 4, so the enum needs at least five values.
                ElarisConfig.CLIENT.essPreset.set(ElarisConfig.EssPreset.values()[1 + phase % 4]);
                ElarisConfig.save(); SpatialSuperResolution.onConfigChanged();
            } if ((ticks - 120) % 160 == 130) capture("sky-" + phase);
            if ((ticks - 120) % 160 == 159) RenderPassProfiler.report("sky-" + phase);
            // Yaw and pitch are rewritten every tick, together with `f_19859_` and `f_19860_`, so
            // every sky capture uses one fixed view.
            mc.f_91074_.m_146922_(125.7f); mc.f_91074_.f_19859_ = 125.7f;
            mc.f_91074_.m_146926_(-35f); mc.f_91074_.f_19860_ = -35f;
        } if (ticks == 1400) { ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF); SpatialSuperResolution.onConfigChanged(); }
        if (ticks >= 1400 && ticks < 1880) {
            mc.f_91074_.m_146922_(180f); mc.f_91074_.f_19859_ = 180f; mc.f_91074_.m_146926_(17f); mc.f_91074_.f_19860_ = 17f;
            // Runs from 0 to 2 over ticks 1400–1879, so `EffectQuality.values()[q]` needs at least
            // three values.
            final int q = (ticks - 1400) / 160;
            if ((ticks - 1400) % 160 == 0) {
                ElarisConfig.CLIENT.reflectionQuality.set(ElarisConfig.EffectQuality.values()[q]); ElarisConfig.save(); QualityConfigReload.invalidate();
            } if ((ticks - 1400) % 160 == 130) capture("water-" + q);
            if ((ticks - 1400) % 160 == 159) RenderPassProfiler.report("water-" + q);
        } if (ticks >= 1880 && ticks < 2840) {
            // A diagnostic run ends here, right after the water stage, calling `m_91395_` and
            // returning before the grade stage.
            if (Boolean.getBoolean("elaris.releaseDiag")) { System.out.println("[ReleaseCheck] DIAGNOSTIC COMPLETED GL errors=" + errors); mc.m_91395_(); return; }
            final int q = (ticks - 1880) / 160; mc.f_91074_.m_146922_(295.7f); mc.f_91074_.f_19859_ = 295.7f; mc.f_91074_.m_146926_(16f); mc.f_91074_.f_19860_ = 16f;
            if ((ticks - 1880) % 160 == 0) {
                // q runs from 0 to 5: q 0–2 use LOW and q 3–5 use HIGH, while `q % 3` walks the
                // color presets twice, once for each lighting level.
                ElarisConfig.CLIENT.lightingQuality.set(q < 3 ? ElarisConfig.LightingQuality.LOW : ElarisConfig.LightingQuality.HIGH);
                ElarisConfig.CLIENT.colorPreset.set(ElarisConfig.ColorPreset.values()[q % 3]); ElarisConfig.save(); QualityConfigReload.invalidate();
            } if ((ticks - 1880) % 160 == 130) capture("grade-" + q);
            if ((ticks - 1880) % 160 == 159) RenderPassProfiler.report("grade-" + q);
        } if (ticks == 2840) mc.m_91358_(false);
        if (ticks == 2870) capture("pause"); if (ticks == 2880) mc.m_91152_(null);
        if (ticks == 2900) mc.m_91391_(); if (ticks == 3060) capture("reload");
        // Quick runs land here directly at 3080. Without `elaris.releaseExtended`, the `else if`
        // below ends the run at 3080.
        if (ticks >= 3080 && Boolean.getBoolean("elaris.releaseExtended")) {
            final int q = (ticks - 3080) / 160;
            // q below 8 covers ticks 3080–4359: q 0–3 try FSR31 and q 4–7 try DLSS, each with
            // presets indices 1 to 4.
            if (q < 8) {
                mc.f_91074_.m_146922_(125.7f); mc.f_91074_.f_19859_ = 125.7f; mc.f_91074_.m_146926_(-35f); mc.f_91074_.f_19860_ = -35f;
                if ((ticks - 3080) % 160 == 0) {
                    ElarisConfig.setAdvancedExperimentalModeEnabled(true);
                    final var method = q < 4 ? ElarisConfig.UpscalerMethod.FSR31 : ElarisConfig.UpscalerMethod.DLSS;
                    ElarisConfig.CLIENT.essPreset.set(ElarisConfig.EssPreset.values()[1 + q % 4]);
                    // When the SDK is unavailable, the previous upscaler method stays active, but
                    // the new preset is still saved and captured.
                    if (ElarisConfig.isUpscalerAvailable(method)) ElarisConfig.setUpscalerMethod(method);
                    else System.out.println("[ReleaseCheck] unavailable SDK " + method);
                    ElarisConfig.save(); SpatialSuperResolution.onConfigChanged();
                } if ((ticks - 3080) % 160 == 130) capture("sdk-" + q);
                if ((ticks - 3080) % 160 == 159) RenderPassProfiler.report("sdk-" + q);
            } if (ticks == 4360) {
                ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
                ElarisConfig.CLIENT.essFgEnabled.set(true); ElarisConfig.save(); QualityConfigReload.invalidate();
            } if (ticks == 4490) capture("ess-fg");
            // After frame generation is turned off, `m_166447_(1103, 619)` is called, and the
            // "resize" capture follows 130 ticks later.
            if (ticks == 4520) { ElarisConfig.CLIENT.essFgEnabled.set(false); QualityConfigReload.invalidate(); mc.m_91268_().m_166447_(1103, 619); }
            if (ticks == 4650) capture("resize"); if (ticks == 4680) { mc.f_91074_.m_146922_(180f); mc.f_91074_.m_146926_(17f); }
            if (ticks == 4810) capture("fallback"); if (ticks == 4840) mc.m_91092_().execute(() -> {
                var nether = mc.m_91092_().m_129880_(Level.f_46429_);
                // Builds a 7 by 7 area at x and z 8–14: one block kind at y 100 and another from y
                // 101 to 105. The player is then placed at its centre.
                for (int x = 8; x <= 14; x++) for (int z = 8; z <= 14; z++) {
                    nether.m_7731_(new BlockPos(x, 100, z), Blocks.f_50069_.m_49966_(), 3);
                    for (int y = 101; y <= 105; y++) nether.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                } var player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                player.m_8999_(nether, 11, 101, 11, 0f, 0f);
            });
            if (ticks == 4930) capture("nether"); if (ticks == 4960) mc.m_91092_().execute(() -> {
                var player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // Returns the player to the water-stage position and view before the
                // dimension-return capture at 5070.
                player.m_8999_(mc.m_91092_().m_129783_(), 1134, 75, 1672, 180f, 17f);
            });
            if (ticks == 5070) capture("dimension-return"); if (ticks == 5100) {
                System.out.println("[ReleaseCheck] EXTENDED COMPLETED GL errors=" + errors);
                RenderPassProfiler.report("final"); mc.m_91395_();
            }
        } else if (ticks == 3080) { System.out.println("[ReleaseCheck] COMPLETED GL errors=" + errors); RenderPassProfiler.report("final"); mc.m_91395_(); }
    }

    public static boolean injectWaterFailure() {
        // Returns true at most three times, only in quick runs between ticks 4680 and 4800. That
        // window is only reached when the extended stage also runs.
        if (!ENABLED || !Boolean.getBoolean("elaris.releaseQuick") || ticks < 4680 || ticks > 4800 || injectedFailures >= 3) return false;
        injectedFailures++; return true;
    }

    private static void capture(final String name) {
        // The path is relative to the process working directory. `captureCube` instead resolves
        // its files under `f_91069_`.
        ComparisonCaptureHandler.saveScreenshotDirect(new File("screenshots/release-" + name + ".png"));
        System.out.println("[ReleaseCheck] " + name + " GL errors=" + errors);
        System.out.println("[ReleaseState] " + name
                + " ssr=" + ElarisConfig.CLIENT.reflectionQuality.get()
                + " lighting=" + ElarisConfig.CLIENT.lightingQuality.get()
                + " grade=" + ElarisConfig.CLIENT.colorPreset.get()
                + " method=" + ElarisConfig.getUpscalerMethod()
                + " preset=" + ElarisConfig.CLIENT.essPreset.get()
                + " sdk=" + VulkanWorldModule.state() + " api=" + VulkanWorldModule.activeApi());
        // Cube faces are dumped only once, at the first sky capture.
        if (name.equals("sky-0")) captureCube();
    }

    public static void waterMetrics(final int texture) {
        // Fires at offset 125 of each water phase, five ticks before that phase's capture at 130.
        if (!ENABLED || ticks < 1400 || ticks >= 1880 || (ticks - 1400) % 160 != 125
                || texture <= 0 || metricsTick == ticks) return;
        metricsTick = ticks;
        // The try-with-resources block closes `state` after the read, even if it throws.
        try (final var state = new TextureUploadState()) {
            state.bind(texture);
            final int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            final int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Four floats per texel. For a 2x2 texture that is 16 values, and the loop visits i =
            // 0, 4, 8 and 12.
            final var values = new float[w * h * 4];
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, values);
            int visible = 0;
            int hits = 0;
            for (int i = 0; i < values.length; i += 4) {
                // Alpha above 0.5 counts as visible. A blue channel above 0.0001 counts as a
                // reflection hit.
                if (values[i + 3] > 0.5f) visible++;
                if (values[i + 2] > 0.0001f) hits++;
            }
            System.out.println("[WaterHitCheck] quality=" + ElarisConfig.CLIENT.reflectionQuality.get()
                    + " visible=" + visible + " hits=" + hits);
        }
    }

    private static void captureCube() {
        final int cube = ElarisSkyRenderer.getReflectionCacheTextureId();
        if (cube == 0) return;
        // The current read framebuffer binding is saved so the `finally` block can restore it.
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int fbo = GL30.glGenFramebuffers();
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            for (int face = 0; face < 6; face++) {
                GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER,
                        GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, cube, 0);
                // Each face is read as 1024x1024 no matter what size the cube texture really has.
                int size = 1024;
                ByteBuffer bytes = BufferUtils.createByteBuffer(size * size * 4);
                GL11.glReadPixels(0, 0, size, size, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bytes);
                var image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                // GL rows start at the bottom, so rows are flipped while copying.
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                    // For y = 0 this reads source row 1023. Example: x = 2, y = 0 gives i = (2 +
                    // 1023 * 1024) * 4.
                    int i = (x + (size - 1 - y) * size) * 4;
                    image.setRGB(x, y, ((bytes.get(i) & 255) << 16)
                            | ((bytes.get(i + 1) & 255) << 8) | (bytes.get(i + 2) & 255));
                }
                ImageIO.write(image, "png", new File(Minecraft.m_91087_().f_91069_, "screenshots/cube-" + face + ".png"));
            }
        } catch (Exception exception) { throw new RuntimeException(exception); }
        finally { GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous); GL30.glDeleteFramebuffers(fbo); }
    }
}
