/*
 * Runs a scripted integration check of the renderer, driven by a tick counter, when the system
 * property elaris.remainingTest is set. At fixed ticks, tick() changes config, edits the
 * integrated server's world through its task queue, resizes the window and checks results.
 * render() uses the same counter to force a presentation flag, to install a GL debug callback and
 * to count frames seen through the motion, Vulkan and water checks. The public hooks
 * worldDestination, forceFgDestination and compareSkyImmediately also read the counter, so they
 * act only inside their tick windows. Every check goes through require, which sets failed, calls
 * m_91395_ and throws, after which both event handlers do nothing.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.SmaaTemporal;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.shadow.flood.CpuShadowsEngine;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;
import org.lwjgl.opengl.KHRDebug;
import org.lwjgl.system.MemoryUtil;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class RemainingOptimizationChecks {
    /**
     * Read once when the class loads. Every entry point returns at once when this is false, so a
     * normal run only pays for a boolean test.
     */
    private static final boolean ENABLED = Boolean.getBoolean("elaris.remainingTest");
    /**
     * loaded makes the title-screen setup run once. failed is set only by require. compared
     * becomes true only after the sky comparison passes, and ticks 130 and 540 require it.
     */
    private static boolean loaded, failed, compared;
    /**
     * ticks is the script clock, and only tick() advances it. The other counters add up over the
     * whole run and are checked at tick 540.
     */
    private static int ticks, errors, directFrames, motionFrames, entityMotionPixels, sdkFrames, waterFrames;
    /**
     * The null test in render() means this callback is created and registered at most once per
     * run.
     */
    private static GLDebugMessageCallback debug;
    /**
     * These hold the single-pass readings until the legacy readings can be taken from the same
     * texture ids. They are set back to null once the comparison passes.
     */
    private static float[] fastSky, fastDepth;
    /**
     * The reflected field is looked up lazily on first use and shared by render() and
     * forceFgDestination().
     */
    private static Field forceFg;

    /**
     * Acts only at ticks 112 and 113, and only until one comparison passes. It reads the current
     * colour and depth, runs the supplied capture, then reads the same textures again and compares
     * the two results pixel by pixel.
     */
    public static void compareSkyImmediately(Runnable legacyCapture) {
        if (!ENABLED || compared || ticks < 112 || ticks >= 114) return;
        Minecraft mc = Minecraft.m_91087_();
        // Both reads size their buffers from f_83915_ and f_83916_, so each scene texture must
        // match these dimensions exactly.
        int w = mc.m_91385_().f_83915_;
        int h = mc.m_91385_().f_83916_;
        fastSky = readTexture(ElarisEngine.getShadowlessSceneColorTextureId(), GL11.GL_RGBA, 4, w, h);
        fastDepth = readTexture(ElarisEngine.getShadowlessSceneDepthTextureId(), GL11.GL_DEPTH_COMPONENT, 1, w, h);
        // The dirty mark comes before legacyCapture.run(), and the fast readings were copied out
        // first. The second pair of reads then sees what the legacy path wrote into the same
        // textures.
        ElarisEngine.markShadowlessCaptureDirty();
        legacyCapture.run();
        float[] legacy = readTexture(ElarisEngine.getShadowlessSceneColorTextureId(), GL11.GL_RGBA, 4, w, h);
        float[] legacyDepth = readTexture(ElarisEngine.getShadowlessSceneDepthTextureId(), GL11.GL_DEPTH_COMPONENT, 1, w, h);
        float worst = 0.0F;
        int surfaces = 0, worstPixel = 0;
        for (int i = 0; i < fastDepth.length; i++) {
            // The negated comparison skips depth 1.0 and NaN alike, so only pixels with geometry
            // in front of the far plane count as surfaces.
            if (!(fastDepth[i] < 0.999999F)) continue;
            surfaces++;
            // Only the first three channels are compared and alpha is ignored. worstPixel keeps
            // the index of the single largest channel difference.
            for (int channel = 0; channel < 3; channel++) {
                float delta = Math.abs(fastSky[i * 4 + channel] - legacy[i * 4 + channel]);
                if (delta > worst) { worst = delta; worstPixel = i; }
            }
        }
        // Prints all four channels of both readings at the worst pixel. When no surface is found,
        // worstPixel stays 0 and pixel 0 is printed just before the next require fails.
        System.out.println("[RemainingCheck] same-frame sky pixel=" + worstPixel + ", fast="
                + Arrays.toString(Arrays.copyOfRange(fastSky, worstPixel * 4, worstPixel * 4 + 4))
                + ", legacy=" + Arrays.toString(Arrays.copyOfRange(legacy, worstPixel * 4, worstPixel * 4 + 4))
                + ", depths=" + fastDepth[worstPixel] + " / " + legacyDepth[worstPixel]);
        // Needs more than 20 surface pixels, so an empty or all-sky frame cannot pass on an empty
        // comparison.
        require(surfaces > 20, "Sky comparison contains no surfaces");
        // The tolerance is 2/255, about 0.00784. For example, fast 0.500 against legacy 0.507
        // gives a delta of 0.007 and passes, while 0.509 gives 0.009 and fails.
        require(worst <= 2.0F / 255.0F, "Single-pass sky differs from the same-frame reference: " + worst);
        // Set only after both requires pass, so a failed comparison throws before compared
        // changes.
        compared = true;
        fastSky = null;
        fastDepth = null;
        System.out.println("[RemainingCheck] sky-only colour matches same-frame legacy on " + surfaces
                + " surface pixels; max=" + worst);
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Init.Post event) {
        // Acts only on the first title-screen init. loaded is set before any side effects, so
        // later inits are ignored.
        if (!ENABLED || loaded || !(event.getScreen() instanceof TitleScreen)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Path.endsWith matches whole name elements, so a directory such as "my-optimization-run"
        // is refused along with any other directory.
        if (!mc.f_91069_.toPath().toAbsolutePath().normalize().endsWith("optimization-run"))
            throw new IllegalStateException("Remaining checks require the isolated optimization-run directory");
        loaded = true;
        GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
        mc.f_91066_.f_92126_ = false;
        mc.m_231466_().m_233133_(event.getScreen(), "Release Test");
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        if (!ENABLED || failed) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            // Before tick 450, every START frame with a non-null f_91073_ passes it to m_107342_
            // of f_91061_.
            if (mc.f_91073_ != null && ticks < 450) mc.f_91061_.m_107342_(mc.f_91073_);
            // Forcing happens only in the tick window 180 to 209, and only while in a world with
            // no screen open.
            if (ticks < 180 || ticks >= 210 || mc.f_91080_ != null || mc.f_91073_ == null) return;
            // Force the presentation flag so frame generation targets the direct endpoint.
            try {
                // The field name is looked up once and kept in forceFg. setBoolean(null, ...)
                // writes the field through the class rather than through an instance.
                if (forceFg == null) {
                    forceFg = TemporalFrameSystem.class.getDeclaredField("presentationActive");
                    forceFg.setAccessible(true);
                }
                // This is written on every START frame in the window, not only once at tick 180.
                forceFg.setBoolean(null, true);
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
            return;
        }
        // Registers the callback only when the context reports OpenGL 4.3. Without it, only the
        // glGetError check below catches errors.
        if (debug == null && GL.getCapabilities().OpenGL43) {
            debug = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                // Only messages of type ERROR are counted. The first 8 are printed with a stack
                // trace. Because output is synchronous, the callback runs on the thread of the
                // failing GL call, so the trace shows that caller.
                if (type != KHRDebug.GL_DEBUG_TYPE_ERROR) return;
                errors++;
                if (errors <= 8) {
                    System.err.println("[RemainingCheck] GL error: " + GLDebugMessageCallback.getMessage(length, message));
                    new Exception("GPU caller").printStackTrace();
                }
            });
            GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT);
            GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL43.glDebugMessageCallback(debug, 0L);
        }
        // Uses the same in-world guard as tick(), so the frame-end checks skip menus and loading.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
        require(mc.m_91385_() instanceof MainTarget, "World endpoint was not restored before HUD/presentation");
        // glGetError returns and clears one pending error flag. Any flag still set at frame end
        // fails the run.
        require(GL11.glGetError() == GL11.GL_NO_ERROR, "OpenGL error remained at frame end");
        // During ticks 80 to 113, each frame marks the capture dirty, so the capture is redone on
        // every frame leading up to the comparison.
        if (ticks >= 80 && ticks < 114) ElarisEngine.markShadowlessCaptureDirty();
        if (GeometryMotionCapture.ready()) {
            motionFrames++;
            // Sampled once, at tick 302, 72 ticks after the villager is spawned at tick 230, and
            // only if nothing has been counted yet. The result is therefore a single-frame count.
            if (ticks == 302 && entityMotionPixels == 0) {
                int texture = GeometryMotionCapture.texture();
                int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                // The size is read from level 0 of the motion texture itself rather than from the
                // window, so the readback buffer matches that texture. The previous binding is put
                // back straight after.
                int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, old);
                float[] data = readTexture(texture, GL11.GL_RGBA, 4, width, height);
                // Steps by 4 over RGBA and counts the pixels whose third and fourth channels both
                // pass the thresholds.
                for (int i = 0; i < data.length; i += 4)
                    if (data[i + 3] > 1.5F && data[i + 2] > 0.99F) entityMotionPixels++;
                System.out.println("[RemainingCheck] trusted animated-entity pixels=" + entityMotionPixels);
            }
        }
        // Counts frames where activeApi() returns exactly "Vulkan".
        if (VulkanWorldModule.activeApi().equals("Vulkan")) sdkFrames++;
        if (WaterSurfaceState.resolvedReady()) waterFrames++;
    }

    public static void worldDestination(Minecraft mc) {
        // Counts a direct frame only inside the same tick window in which render() forces the
        // presentation flag.
        if (ENABLED && ticks >= 180 && ticks < 210 && TemporalFrameSystem.isWorldPassActive())
            directFrames++;
    }

    /**
     * Sets the same reflected flag as render() does at START, but with only the tick-window check
     * and no world or screen checks.
     */
    public static void forceFgDestination() {
        if (!ENABLED || ticks < 180 || ticks >= 210) return;
        try {
            if (forceFg == null) {
                forceFg = TemporalFrameSystem.class.getDeclaredField("presentationActive");
                forceFg.setAccessible(true);
            }
            forceFg.setBoolean(null, true);
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    /**
     * Reads level 0 of the texture as floats into native memory, then copies it into a heap array.
     * The finally block restores the previous 2D binding and frees the native buffer even when the
     * read throws.
     */
    private static float[] readTexture(int texture, int format, int channels, int width, int height) {
        // A texture id of zero or below fails through require before any memory is allocated.
        require(texture > 0, "No texture for integration comparison");
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Holds width times height times channels floats. For example, a 641 by 361 RGBA read
        // needs 231,401 pixels times 4, which is 925,604 floats.
        FloatBuffer data = MemoryUtil.memAllocFloat(width * height * channels);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, format, GL11.GL_FLOAT, data);
            // The LWJGL read does not move the buffer position, so remaining() is the full
            // allocated length.
            float[] result = new float[data.remaining()];
            data.get(result);
            return result;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, old);
            MemoryUtil.memFree(data);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acts only at the END phase and only until a check fails.
        if (!ENABLED || failed || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
        // The counter advances only on ticks that pass the guard above, so the script clock pauses
        // while a screen is open or the world is absent.
        ticks++;
        // The values 180 and 23 are written through both the setters and the fields on every tick,
        // so every frame uses the same values.
        mc.f_91074_.m_146922_(180.0F);
        mc.f_91074_.f_19859_ = 180.0F;
        mc.f_91074_.m_146926_(23.0F);
        mc.f_91074_.f_19860_ = 23.0F;

        // Tick 1 puts the config into a known baseline: most effects off, CPU shadows and sky
        // light on, LOW lighting, and upscaling and frame generation off.
        if (ticks == 1) {
            ElarisConfig.CLIENT.blockLightTestEnabled.set(false);
            ElarisConfig.CLIENT.kawaseBloomEnabled.set(false);
            ElarisConfig.setAntiAliasingMode(ElarisConfig.AntiAliasingMode.OFF);
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_232035_().m_231514_(180);
            mc.f_91066_.f_92126_ = false;
            ElarisConfig.setAdvancedExperimentalModeEnabled(true);
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
            ElarisConfig.CLIENT.essFgEnabled.set(false);
            ElarisConfig.CLIENT.upscalingAutoByFrameTime.set(false);
            ElarisConfig.CLIENT.vulkanGeometryMotion.set(false);
            ElarisConfig.CLIENT.vulkanCacheSizes.set(false);
            ElarisConfig.CLIENT.vulkanPipelined.set(false);
            ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(false);
            ElarisConfig.CLIENT.gpuShadowsEnabled.set(false);
            ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(true);
            ElarisConfig.CLIENT.rtxEnabled.set(true); ElarisConfig.CLIENT.skyLightEnabled.set(true);
            ElarisConfig.CLIENT.lightingQuality.set(ElarisConfig.LightingQuality.LOW);
            ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.OFF);
            ElarisConfig.CLIENT.materialSsrEnabled.set(false);
            ElarisConfig.CLIENT.gtaoEnabled.set(true);
            ElarisConfig.CLIENT.gtaoQuality.set(ElarisConfig.EffectQuality.MEDIUM);
            ElarisConfig.CLIENT.singleWorldShadowCapture.set(false);
            ElarisConfig.CLIENT.waterEnabled.set(false);
            ElarisConfig.CLIENT.plantsWaveEnabled.set(false);
            ElarisConfig.CLIENT.foliageBacklightEnabled.set(false);
            ElarisConfig.CLIENT.realisticShadowsRenderScale.set(1.0);
            // These world edits are queued on the server with execute. This client tick does not
            // wait for them, so they take effect on a later server tick.
            mc.m_91092_().execute(() -> {
                ServerLevel world = mc.m_91092_().m_129783_();
                world.m_8615_(4000L);
                world.m_46469_().m_46170_(GameRules.f_46140_)
                        .m_46246_(false, mc.m_91092_());
                // Living entities other than players are removed inside the box spanning 1100 to
                // 1200, 50 to 160 and 1600 to 1740.
                for (LivingEntity entity : world.m_45976_(LivingEntity.class,
                        new AABB(1100.0, 50.0, 1600.0, 1200.0, 160.0, 1740.0)))
                    if (!(entity instanceof Player)) entity.m_146870_();
                world.m_46469_().m_46170_(GameRules.f_46134_)
                        .m_46246_(false, mc.m_91092_());
                // Clears a 19 by 19 by 9 box, which is 3,249 block writes. Layer 101 is filled
                // with f_50069_ and layers 102 to 109 with f_50016_.
                for (int x = 1126; x <= 1144; x++)
                    for (int z = 1658; z <= 1676; z++)
                        for (int y = 101; y <= 109; y++) world.m_7731_(new BlockPos(x, y, z),
                                y == 101 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                // Places a five-block column at 1134, 1666 and a single f_50081_ block at 1133,
                // 102, 1669. Ticks 40 and 110 refer to that same position.
                for (int y = 102; y <= 106; y++)
                    world.m_7731_(new BlockPos(1134, y, 1666), Blocks.f_50069_.m_49966_(), 3);
                world.m_7731_(new BlockPos(1133, 102, 1669), Blocks.f_50081_.m_49966_(), 3);
                // The server player is found by the client player's UUID. If it is not found, the
                // mode change and the move are skipped.
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                if (player != null) {
                    player.m_143403_(GameType.SPECTATOR);
                    // The move uses the same 180 and 23 that tick() writes on every tick.
                    player.m_8999_(world, 1136.0D, 105.0D, 1674.0D, 180.0F, 23.0F);
                }
            });
            QualityConfigReload.invalidate();
            mc.m_91391_();
            System.out.println("[RemainingCheck] isolated world initialised");
        } else if (ticks == 80) {
            ElarisConfig.CLIENT.singleWorldShadowCapture.set(true);
            ElarisEngine.markShadowlessCaptureDirty();
        }
        else if (ticks == 40) {
            // Sends TorchLightingState a transition at the f_50081_ position, from the f_50016_
            // state to the block the client level now holds there.
            BlockPos source = new BlockPos(1133, 102, 1669);
            TorchLightingState.get().trackBlockTransition(
                    mc.f_91073_, source, Blocks.f_50016_.m_49966_(), mc.f_91073_.m_8055_(source), true, true);
        }
        else if (ticks == 110) {
            // Looks for sources within 66 blocks, passed as 66 squared, which is 4356, and at most
            // 256 of them. This is one tick before the comparison window opens.
            System.out.println("[RemainingCheck] shadow diagnostics: active="
                    + CpuShadowsEngine.isActive()
                    + ", polygons=" + CpuShadowsEngine.hasActivePolygons()
                    + ", torch=" + TorchLightingState.get().isEnabled()
                    + ", sources=" + TorchLightingState.get()
                    .getClosestSources(mc.f_91074_.m_20182_(), 66.0D * 66.0D, 256).length
                    + ", block=" + mc.f_91073_.m_8055_(new BlockPos(1133, 102, 1669))
                    + ", eligible=" + SkyComponentCapture.eligible()
                    + ", fast=" + SkyComponentCapture.optimizedFrames()
                    + ", fallback=" + SkyComponentCapture.fallbackFrames());
        }
        else if (ticks == 114)
            System.out.println("[RemainingCheck] sky fallback reason="
                    + SkyComponentCapture.failureReason());
        else if (ticks == 115) { ElarisConfig.CLIENT.singleWorldShadowCapture.set(false); ElarisEngine.markShadowlessCaptureDirty(); }
        else if (ticks == 130 && Boolean.getBoolean("elaris.remainingShadowOnly")) {
            require(compared, "Single-world shadow comparison did not run");
            System.out.println("[RemainingCheck] SHADOW PASS; GL errors=" + errors);
            mc.m_91395_();
            return;
        } else if (ticks == 140) {
            ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(false);
            ElarisConfig.CLIENT.essPreset.set(ElarisConfig.EssPreset.BALANCED);
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
            QualityConfigReload.invalidate();
        } else if (ticks == 180) {
            ElarisConfig.CLIENT.essFgEnabled.set(true);
            TemporalFrameSystem.onConfigChanged();
            System.out.println("[RemainingCheck] direct FG endpoint check");
        } else if (ticks == 210) {
            ElarisConfig.CLIENT.essFgEnabled.set(false);
            TemporalFrameSystem.onConfigChanged();
            // The first window resize.
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 641, 361);
        } else if (ticks == 230) {
            ElarisConfig.CLIENT.vulkanCacheSizes.set(true);
            ElarisConfig.CLIENT.vulkanGeometryMotion.set(true);
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.FSR31);
            QualityConfigReload.invalidate();
            mc.m_91092_().execute(() -> {
                ServerLevel world = mc.m_91092_().m_129783_();
                Villager mob = EntityType.f_20492_.m_20615_(world);
                if (mob == null) return;
                mob.m_6034_(1136.0D, 102.0D, 1669.0D);
                world.m_7967_(mob);
            });
        } else if (ticks == 330) {
            ElarisConfig.CLIENT.vulkanPipelined.set(true);
            VulkanWorldModule.onConfigChanged();
            System.out.println("[RemainingCheck] pipelined SDK enabled");
        } else if (ticks == 370) {
            // Resizes twice, at ticks 370 and 410, while the pipelined and cached-size settings
            // are on.
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 643, 363);
        } else if (ticks == 410) {
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 641, 361);
        } else if (ticks == 450) {
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
            ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.LABPBR);
            ElarisConfig.CLIENT.gtaoQuality.set(ElarisConfig.EffectQuality.HIGH);
            ElarisConfig.CLIENT.materialSsrEnabled.set(true);
            ElarisConfig.CLIENT.reflectionQuality.set(ElarisConfig.EffectQuality.HIGH);
            ElarisConfig.CLIENT.waterEnabled.set(true);
            ElarisConfig.CLIENT.waterSsrEnabled.set(true);
            mc.m_91092_().execute(() -> {
                ServerLevel world = mc.m_91092_().m_129783_();
                // Writes f_49990_ over 17 by 13 positions, which is 221 blocks at y 102. This
                // overwrites the block at 1133, 102, 1669 and the base of the column at 1134,
                // 1666.
                for (int x = 1127; x <= 1143; x++)
                    for (int z = 1659; z <= 1671; z++)
                        world.m_7731_(new BlockPos(x, 102, z), Blocks.f_49990_.m_49966_(), 3);
            });
            QualityConfigReload.invalidate();
        } else if (ticks == 500) {
            mc.m_91391_();
        } else if (ticks == 540) {
            // The final checks of the main run. A failure here throws out of tick() before the
            // round-two block runs.
            require(errors == 0, "GL debug errors=" + errors);
            require(directFrames > 0, "Direct FG endpoint was never used");
            require(sdkFrames > 0, "SDK never processed a real Minecraft frame");
            require(compared, "Single-world shadow comparison did not run");
            require(motionFrames > 0 && entityMotionPixels > 0,
                    "Animated entity history did not reach the SDK motion buffer");
            System.out.println("[RemainingCheck] PASS ticks=" + ticks + ", GL errors=" + errors
                    + ", directFG=" + directFrames + ", SDK=" + sdkFrames
                    + ", motion=" + motionFrames + ", entityPixels=" + entityMotionPixels
                    + ", cachedSizes=" + VulkanWorldModule.cachedSizes());
            // Without elaris.round2Test, the run ends at tick 540.
            if (!Boolean.getBoolean("elaris.round2Test")) mc.m_91395_();
        }

        // Checked after the main chain on every tick. It adds steps at ticks 545 to 680.
        if (Boolean.getBoolean("elaris.round2Test")) {
            if (ticks == 545) {
                ElarisConfig.CLIENT.kawaseBloomEnabled.set(true);
                ElarisConfig.CLIENT.bloomQuality.set(ElarisConfig.EffectQuality.HIGH);
                ElarisConfig.setAntiAliasingMode(ElarisConfig.AntiAliasingMode.SMAA_2X);
                QualityConfigReload.invalidate();
            } else if (ticks == 580) {
                // Each mode must report exactly its own sample count: 2 for SMAA_2X and 4 for
                // SMAA_4X.
                require(SmaaTemporal.validSamples() == 2, "SMAA 2x did not retain two real samples");
                System.out.println("[RemainingCheck] SMAA 2x history PASS");
                ElarisConfig.setAntiAliasingMode(ElarisConfig.AntiAliasingMode.SMAA_4X);
                QualityConfigReload.invalidate();
            } else if (ticks == 615) {
                require(SmaaTemporal.validSamples() == 4, "SMAA 4x did not retain four real samples");
                System.out.println("[RemainingCheck] SMAA 4x history PASS");
                // A 32 by 32 target with depth and stencil enabled. prepare must return the very
                // same projection instance, checked with ==, must leave zero samples and must not
                // be prepared.
                TextureTarget stencil = new TextureTarget(32, 32, true, Minecraft.f_91002_);
                try {
                    stencil.enableStencil();
                    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                    require(SmaaTemporal.prepare(mc, mc.f_91063_.m_109153_(), projection, new Matrix4f(),
                            stencil) == projection && SmaaTemporal.validSamples() == 0 && !SmaaTemporal.prepared(),
                            "Packed stencil depth did not fall back before jitter/history copy");
                } finally {
                    // Runs even when the require above throws. It calls m_83930_ on the temporary
                    // target, then m_83947_(true) on m_91385_().
                    stencil.m_83930_();
                    mc.m_91385_().m_83947_(true);
                }
                System.out.println("[RemainingCheck] SMAA stencil fallback PASS");
                // The resize here means tick 680 checks that SMAA history was rebuilt after both a
                // resize and a reload.
                GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 645, 365);
            } else if (ticks == 640) {
                ElarisConfig.CLIENT.blockLightTestEnabled.set(true);
                mc.m_91092_().execute(() -> {
                    ServerLevel world = mc.m_91092_().m_129783_();
                    // Places 12 f_50386_ blocks along x 1124 to 1135 at y 105 and z 1674. The row
                    // ends next to the player position 1136, 105, 1674 set at tick 1.
                    for (int x = 1124; x < 1136; x++)
                        world.m_7731_(new BlockPos(x, 105, 1674), Blocks.f_50386_.m_49966_(), 3);
                });
                QualityConfigReload.invalidate();
                mc.m_91391_();
            } else if (ticks == 680) {
                require(SmaaTemporal.validSamples() == 4, "SMAA resize/reload did not rebuild history");
                try {
                    // Reads the private static int size of BlockLightingManager by reflection. It
                    // must be above zero by tick 680.
                    Field selected = BlockLightingManager.class
                            .getDeclaredField("size");
                    selected.setAccessible(true);
                    require(selected.getInt(null) > 0, "Chunk-indexed test lighting found no nearby sources");
                } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
                require(errors == 0, "Round2 OpenGL errors=" + errors);
                System.out.println("[RemainingCheck] ROUND2 PASS; SMAA resize/reload and chunk-indexed lights; GL errors="
                        + errors);
                mc.m_91395_();
            }
        }
    }

    /**
     * failed is set before the throw, so even if the caller catches the AssertionError, both event
     * handlers return early from then on. m_91395_ is also called before the throw.
     */
    private static void require(boolean condition, String message) {
        if (condition) return;
        failed = true;
        System.err.println("[RemainingCheck] FAILED: " + message);
        Minecraft.m_91087_().m_91395_();
        throw new AssertionError(message);
    }
}
