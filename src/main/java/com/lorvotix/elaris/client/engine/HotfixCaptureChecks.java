/*
 * Runs a scripted client-side check when a JVM system property is set. It walks the game through a
 * fixed tick schedule of config changes, camera moves, world edits and screenshots while counting
 * OpenGL debug errors. The title-screen hook starts the run once, and only when the game directory
 * ends in hotfix-run. The client-tick handler then fires each step at a fixed tick. The
 * render-tick handler installs the GL debug callback once and clears the trace flag every frame,
 * so trace() only logs and captures in frames after ticks 78 and 128 set it.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.client.gui.embeddium.ElarisOptionStorage;
import com.lorvotix.elaris.client.lighting.KawaseBloomRenderer;
import com.lorvotix.elaris.client.pipeline.EffectQualityFallback;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.config.ElarisConfig;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

/**
 * Development-only capture and OpenGL checks, enabled with the elaris.hotfixTest system property.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class HotfixCaptureChecks {
    /**
     * Read once when the class loads. When it is false, every handler and trace() return at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("elaris.hotfixTest");
    /**
     * Keeps the run from starting again when the title screen is initialised a second time.
     */
    private static boolean loaded;
    /**
     * Advances only while both the level and player fields are non-null, so time spent without a
     * world does not move the schedule.
     */
    private static int ticks;
    /**
     * Incremented only by the debug callback for error-type messages. It is printed in every
     * capture line and in the final summary.
     */
    private static int errors;
    /**
     * Stays true only until the end of the next render tick, which limits trace output to a short
     * window.
     */
    private static boolean trace;
    /**
     * Becomes non-null once installed, and that stops render() from registering a second callback.
     */
    private static GLDebugMessageCallback callback;

    @SubscribeEvent
    public static void screen(ScreenEvent.Init.Post event) {
        if (!ENABLED || loaded || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Path.endsWith compares whole name components, so the last directory must be exactly
        // hotfix-run. The run edits the world and saves options, so in any other directory it
        // throws instead of starting.
        if (!mc.f_91069_.toPath().toAbsolutePath().normalize().endsWith("hotfix-run")) {
            throw new IllegalStateException("Hotfix checks require the isolated hotfix-run directory");
        }
        // Set only after the directory check passes, so a failing check throws again on each title
        // screen init.
        loaded = true;
        mc.m_231466_().m_233133_(event.getScreen(), "Hotfix Test 2");
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        // Debug output needs GL 4.3. On older contexts no callback is installed and the error
        // count stays zero.
        if (callback == null && GL.getCapabilities().OpenGL43) {
            callback = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                if (type != GL43.GL_DEBUG_TYPE_ERROR) {
                    return;
                }
                errors++;
                // Only the first six errors print a message and stack trace. Later ones are only
                // counted.
                if (errors <= 6) {
                    System.err.println("[HotfixCheck] GL error " + id + ": " + GLDebugMessageCallback.getMessage(length, message));
                    new Exception("OpenGL caller").printStackTrace();
                }
            });
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT);
            // Synchronous output runs the callback inside the failing GL call, so the printed
            // stack trace shows the code that issued it.
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL43.glDebugMessageCallback(callback, 0L);
        }
        // Cleared after every frame, so each trace request from the tick schedule covers only the
        // frames up to this point.
        trace = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        ticks++;
        if (ticks == 1) {
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
            ElarisConfig.CLIENT.atmosphereQuality.set(ElarisConfig.EffectQuality.HIGH);
            QualityConfigReload.invalidate();
            // Runs on the server side through execute, not directly on this client thread.
            mc.m_91092_().execute(() -> mc.m_91092_().m_129783_().m_8615_(4000L));
        }
        if (ticks == 70) {
            // Face the current Sun directly at the screen centre.
            Vec3 sun = CelestialPath.sample(mc.f_91073_, mc.getPartialTick()).sunDirection();
            // For a sun direction of (0, 0.6, 0.8), yaw is atan2(-0, 0.8) = 0 and pitch is
            // -asin(0.6) ≈ -36.87, a negative pitch that tilts the view upward.
            float yaw = (float) Math.toDegrees(Math.atan2(-sun.f_82479_, sun.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.asin(sun.f_82480_));
            mc.f_91074_.m_146922_(yaw);
            mc.f_91074_.f_19859_ = yaw;
            mc.f_91074_.m_146926_(pitch);
            mc.f_91074_.f_19860_ = pitch;
        }
        // Opens trace windows two ticks before the captures at 80 and 130.
        if (ticks == 78 || ticks == 128) {
            trace = true;
        }
        if (ticks == 80) {
            capture("initial");
        }
        if (ticks == 100) {
            mc.m_91358_(false);
        }
        if (ticks == 130) {
            capture("pause");
        }
        if (ticks == 150) {
            mc.m_91152_(null);
        }
        if (ticks == 180) {
            capture("resume");
        }
        if (ticks == 200 || ticks == 320 || ticks == 440) {
            mc.f_91074_.m_146922_(125.7F);
            mc.f_91074_.f_19859_ = 125.7F;
            mc.f_91074_.m_146926_(15F);
            mc.f_91074_.f_19860_ = 15F;
            // For ticks 200, 320 and 440, (ticks - 200) / 120 gives 0, 1 and 2. These index the
            // first three EffectQuality constants in declaration order, so at least three must
            // exist.
            ElarisConfig.EffectQuality quality = ElarisConfig.EffectQuality.values()[(ticks - 200) / 120];
            ElarisConfig.CLIENT.atmosphereQuality.set(quality);
            ElarisConfig.CLIENT.reflectionQuality.set(quality);
            ElarisConfig.CLIENT.gtaoQuality.set(quality);
            ElarisConfig.CLIENT.bloomQuality.set(quality);
            QualityConfigReload.invalidate();
            // Options are saved only once, after the middle preset is applied.
            if (ticks == 320) {
                ElarisOptionStorage.INSTANCE.save();
            }
        }
        if (ticks == 290 || ticks == 410 || ticks == 530) {
            // Ticks 290, 410 and 530 produce preset-0, preset-1 and preset-2, each 90 ticks after
            // its preset.
            capture("preset-" + (ticks - 290) / 120);
        }
        if (ticks == 550) {
            int x = mc.f_91074_.m_146903_();
            // One below the player's block Y, so the floor layer is the block under the player's
            // feet.
            int y = mc.f_91074_.m_146904_() - 1;
            int z = mc.f_91074_.m_146907_();
            // Block edits and the teleport are queued for the server, while the client position
            // below is set at once.
            mc.m_91092_().execute(() -> {
                ServerLevel world = mc.m_91092_().m_129783_();
                world.m_8615_(18_000L);
                // This clears a 7×7 area: one layer at y and five layers above it per column. The
                // block at y + 1 is placed after the loop so the clearing does not overwrite it.
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        world.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50472_.m_49966_(), 3);
                        for (int dy = 1; dy <= 5; dy++) {
                            world.m_7731_(new BlockPos(x + dx, y + dy, z + dz), Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
                world.m_7731_(new BlockPos(x, y + 1, z), Blocks.f_50081_.m_49966_(), 3);
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // The lookup uses the client player's UUID, and the teleport is skipped when no
                // matching server player is found.
                if (player != null) {
                    player.m_8999_(world, x + 3.5D, y + 3.0D, z + 3.5D, 135F, 25F);
                }
            });
            // Uses the same coordinates and angles as the server-side call, which is 3.5 blocks
            // along X and Z from the cleared centre and 3 blocks above the floor.
            mc.f_91074_.m_6034_(x + 3.5D, y + 3.0D, z + 3.5D);
            mc.f_91074_.m_146922_(135F);
            mc.f_91074_.f_19859_ = 135F;
            mc.f_91074_.m_146926_(25F);
            mc.f_91074_.f_19860_ = 25F;
        }
        if (ticks == 570 || ticks == 670 || ticks == 770) {
            // Ticks 570, 670 and 770 give indices 0, 1 and 2. Bloom renderer resources are
            // released after each change, and torch-0 to torch-2 are captured 80 ticks later.
            ElarisConfig.CLIENT.bloomQuality.set(ElarisConfig.EffectQuality.values()[(ticks - 570) / 100]);
            KawaseBloomRenderer.releaseResources();
        }
        if (ticks == 650 || ticks == 750 || ticks == 850) {
            capture("torch-" + (ticks - 650) / 100);
        }
        if (ticks == 870) {
            // The ESS performance and quality modes each notify SpatialSuperResolution right after
            // the config change.
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_PERFORMANCE);
            SpatialSuperResolution.onConfigChanged();
        }
        if (ticks == 910) {
            mc.m_91358_(false);
        }
        if (ticks == 940) {
            capture("ESS-pause");
        }
        if (ticks == 950) {
            mc.m_91152_(null);
        }
        if (ticks == 970) {
            capture("ESS-resume");
        }
        if (ticks == 990) {
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
            SpatialSuperResolution.onConfigChanged();
        }
        if (ticks == 1030) {
            mc.m_91358_(false);
        }
        if (ticks == 1060) {
            capture("ESS-quality-pause");
        }
        if (ticks == 1070) {
            mc.m_91152_(null);
        }
        if (ticks == 1090) {
            ElarisConfig.CLIENT.lightingQuality.set(ElarisConfig.LightingQuality.HIGH);
            QualityConfigReload.invalidate();
        }
        if (ticks == 1160) {
            capture("lighting-high");
        }
        if (ticks == 1180) {
            mc.m_91391_();
        }
        if (ticks == 1360) {
            capture("resource-reload");
        }
        if (ticks == 1400) {
            // Lowers every listed feature from HIGH, then asks for a single shader rebuild after
            // all of them.
            for (EffectQualityFallback.Feature feature : EffectQualityFallback.Feature.values()) {
                EffectQualityFallback.lower(feature, ElarisConfig.EffectQuality.HIGH, "development fallback regression check");
            }
            ElarisShaderFallbackState.requestRebuild();
        }
        if (ticks == 1490) {
            capture("fallback");
        }
        if (ticks == 1520) {
            // The summary line carries the total error count for the whole run.
            System.out.println("[HotfixCheck] COMPLETED; GL errors=" + errors);
            mc.m_91395_();
        }
    }

    private static void capture(String name) {
        // The relative path resolves against the working directory, and a repeated name overwrites
        // the earlier file.
        ComparisonCaptureHandler.saveScreenshotDirect(new File("screenshots/hotfix-" + name + ".png"));
        System.out.println("[HotfixCheck] " + name + "; GL errors=" + errors);
    }

    public static void trace(String label) {
        if (!ENABLED || !trace) {
            return;
        }
        // Viewport and scissor box are each read into four ints.
        int[] vp = new int[4];
        int[] scissor = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        System.out.println("[HotfixCheck] state " + ticks + " " + label + " viewport=" + Arrays.toString(vp)
            + " scissor=" + GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) + Arrays.toString(scissor)
            + " main=" + Minecraft.m_91087_().m_91385_().f_83920_
            + " draw=" + GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
        // Tick and label form the file name, so label bloom at tick 78 writes
        // screenshots/hotfix-trace-78-bloom.png. Each call captures, so a frame that traces many
        // labels writes many files.
        capture("trace-" + ticks + "-" + label);
    }
}
