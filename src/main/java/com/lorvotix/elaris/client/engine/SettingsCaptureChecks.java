/*
 * Runs a scripted client-side check of the graphics settings menu, active only when the JVM system
 * property elaris.settings105Test is true. The first time a title screen initialises, screen hides
 * the window and passes that screen to a client call. After that, render installs an OpenGL debug
 * callback and checks every in-world frame for GL errors, while tick counts in-world ticks and, at
 * fixed tick numbers, changes options through the menu's own Option objects, captures screenshots
 * and checks renderer state and the saved config file. Both handlers count only while the same
 * four client checks pass. Any failed check sets failed, which stops both handlers.
 */
package com.lorvotix.elaris.client.engine;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;
import com.lorvotix.elaris.client.gui.embeddium.ElarisEmbeddiumOptions;
import com.lorvotix.elaris.client.gui.embeddium.ElarisOptionStorage;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.pipeline.TextureBindingState;
import com.lorvotix.elaris.client.reflection.ScreenSpaceReflectionSystem;
import com.lorvotix.elaris.client.reflection.SsrConsumer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.water.UnderwaterRenderer;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.mixin.sky.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class SettingsCaptureChecks {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the property exists and
     * equals "true" ignoring case, so by default every handler returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("elaris.settings105Test");
    /**
     * opened makes screen act only on the first title screen; failed is set only by require and
     * makes render and tick return early, so nothing runs after the first failure.
     */
    private static boolean opened, failed;
    /**
     * ticks drives the schedule in tick, errors is written from the GL callback and read each
     * frame, and frames is only reported in the pass line.
     */
    private static int ticks, errors, frames;
    /**
     * Program IDs captured at tick 40 and compared at tick 140, to show that moving the fog slider
     * does not rebuild any of these shaders.
     */
    private static int[] fogPrograms;
    /**
     * Held in a field so the callback is created and registered only once, on the first render
     * tick that gets past the guard.
     */
    private static GLDebugMessageCallback debug;

    @SubscribeEvent
    public static void screen(ScreenEvent.Init.Post event) {
        if (!ENABLED || opened || !(event.getScreen() instanceof TitleScreen)) return;
        opened = true;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
        mc.m_231466_().m_233133_(event.getScreen(), "Release Test");
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        if (!ENABLED || failed || event.phase != TickEvent.Phase.END) return;
        // Installed lazily from the render thread, where the GL context is current; uses GL 4.3
        // debug-output entry points.
        if (debug == null) {
            debug = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                // Only messages of type GL_DEBUG_TYPE_ERROR are counted and printed; other debug
                // types are ignored.
                if (type == GL43.GL_DEBUG_TYPE_ERROR) {
                    errors++;
                    System.err.println("[Settings105] " + GLDebugMessageCallback.getMessage(length, message));
                }
            });
            GL43.glEnable(GL43.GL_DEBUG_OUTPUT);
            // Synchronous output makes the driver call the callback inside the offending GL call
            // on this thread, so errors is already up to date when the check below runs.
            GL43.glEnable(GL43.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL43.glDebugMessageCallback(debug, 0);
        }
        Minecraft mc = Minecraft.m_91087_();
        // Frames before a world is loaded, or while the guard fails, are neither counted nor
        // checked.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
        frames++;
        // glGetError also catches errors the debug output did not report; a single error from any
        // frame ends the run.
        require(errors == 0 && GL43.glGetError() == GL43.GL_NO_ERROR, "OpenGL error");
    }

    @SubscribeEvent
    @SuppressWarnings("unchecked")
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || failed || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
        ticks++;
        // Tick 1 checks how an older config file loaded, then sets a fixed baseline so every later
        // capture starts from the same settings.
        if (ticks == 1) {
            require(ElarisConfig.CLIENT.fogIntensity.get() == 1.0D,
                    "Old config did not acquire the 100% fog default");
            require(ElarisConfig.CLIENT.waterQuality.get() == ElarisConfig.WaterQuality.STANDARD,
                    "Old STANDARD water was not preserved");
            // Turning water off and reading the menu option shows what the menu displays for a
            // legacy disabled-water config; it must read VANILLA. Water is switched back on right
            // after.
            ElarisConfig.CLIENT.waterEnabled.set(false);
            require(((Option<ElarisConfig.WaterQuality>) option("water_quality")).getValue()
                            == ElarisConfig.WaterQuality.VANILLA,
                    "Legacy disabled water is mislabeled Low");
            ElarisConfig.CLIENT.waterEnabled.set(true);
            // Fixed client options, including FANCY graphics; tick 230 later switches to FABULOUS.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FANCY);
            mc.f_91066_.m_232035_().m_231514_(180);
            mc.f_91066_.m_231817_().m_231514_(false);
            mc.m_91268_().m_85409_(false);
            // Of the features set here, only sky, fog, water and water SSR stay on, so the
            // screenshots show just the features under test.
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
            ElarisConfig.CLIENT.essFgEnabled.set(false);
            ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.OFF);
            ElarisConfig.CLIENT.skyEnabled.set(true);
            ElarisConfig.CLIENT.cloudsEnabled.set(false);
            ElarisConfig.CLIENT.fogEnabled.set(true);
            ElarisConfig.CLIENT.fogCelestialScatteringEnabled.set(false);
            ElarisConfig.CLIENT.skyGodRaysEnabled.set(false);
            ElarisConfig.CLIENT.skyVolumetricGodRaysEnabled.set(false);
            ElarisConfig.CLIENT.lensFlareEnabled.set(false);
            ElarisConfig.CLIENT.tonemapEnabled.set(false);
            ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(false);
            ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(false);
            ElarisConfig.CLIENT.skyLightEnabled.set(false);
            ElarisConfig.CLIENT.skyEntityShadowsEnabled.set(false);
            ElarisConfig.CLIENT.gtaoEnabled.set(false);
            ElarisConfig.CLIENT.materialSsrEnabled.set(false);
            ElarisConfig.CLIENT.kawaseBloomEnabled.set(false);
            ElarisConfig.CLIENT.waterEnabled.set(true);
            ElarisConfig.CLIENT.waterSsrEnabled.set(true);
            ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.OFF);
            // Fog starts at 0 through the menu path, so the step to 100 at tick 85 is a real
            // change.
            apply("volumetric_fog_intensity", 0);
            // World setup runs on the integrated server thread
            mc.m_91092_().execute(() -> {
                ServerLevel world = mc.m_91092_().m_129783_();
                world.m_8615_(4_000L);
                world.m_8606_(60_000, 0, false, false);
                world.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, mc.m_91092_());
                // Builds a 12-wide, 30-tall wall (x 1135–1146, y 99–128) at z 1596 and, in front
                // of it at z 1597, a 6-wide column (x 1138–1143, y 99–125) of a second block, both
                // with flag 3.
                for (int x = 1_135; x <= 1_146; x++) for (int y = 99; y <= 128; y++) {
                    world.m_7731_(new BlockPos(x, y, 1_596), Blocks.f_50069_.m_49966_(), 3);
                    if (x >= 1_138 && x <= 1_143 && y <= 125)
                        world.m_7731_(new BlockPos(x, y, 1_597), Blocks.f_49990_.m_49966_(), 3);
                }
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // If the player lookup returns null, the player is left where it was.
                if (player != null) {
                    player.m_143403_(GameType.SPECTATOR);
                    player.m_8999_(world, 1_144.0D, 108.0D, 1_676.0D, 180F, 25F);
                }
            });
            System.out.println("[Settings105] legacy config, unchanged defaults and both menu bindings loaded");
        }
        // Each apply is followed by its checks several ticks later (apply at 50, check at 80),
        // giving the change time to reach the renderer.
        if (ticks == 40) {
            require(WaterSurfaceState.enabled() && visibleCustomWater(), "Low water did not render");
            capture("low-water.png");
            fogPrograms = programs();
        }
        if (ticks == 50) apply("water_quality", ElarisConfig.WaterQuality.VANILLA);
        if (ticks == 80) {
            vanilla();
            capture("vanilla-water.png");
            // savedConfig is a raw-text substring check on the TOML file, not a parse.
            require(savedConfig().contains("VANILLA"), "Vanilla was not saved");
        }
        if (ticks == 85) apply("volumetric_fog_intensity", 100);
        if (ticks == 95) {
            require(AtmosphereFog.isEnabled(), "100% fog did not enable");
            // Reads the live GL uniform rather than the config value, so this shows the slider
            // reached the shader.
            uniform(1F);
            capture("fog-100.png");
        }
        if (ticks == 100) apply("volumetric_fog_intensity", 50);
        if (ticks == 110) {
            uniform(0.5F);
            capture("fog-50.png");
            // Reloads the file with night-config, validates it against the Forge spec, then reads
            // the values back: slider 50 must be stored as AtmosphereFog.intensity 0.5, just as
            // 100 is stored as 1.0 (checked at tick 233).
            try (CommentedFileConfig saved = CommentedFileConfig.builder(Path.of("config", "elaris-client.toml"))
                    .sync().build()) {
                saved.load();
                require(ElarisConfig.CLIENT_SPEC.isCorrect(saved), "Saved config fails Forge validation");
                require(saved.getEnum("water.quality", ElarisConfig.WaterQuality.class)
                                == ElarisConfig.WaterQuality.VANILLA
                                && ((Number) saved.get("AtmosphereFog.intensity")).doubleValue() == 0.5D,
                        "New values did not deserialize from disk");
            }
        }
        if (ticks == 115) apply("volumetric_fog_intensity", 0);
        if (ticks == 125) {
            // At 0% both the fog effect and the shared depth snapshot it needs must be off, so no
            // extra pass runs.
            require(!AtmosphereFog.isEnabled() && !PostEffectPipeline.needsSharedDepthSnapshot(),
                    "Zero fog retained a fog/depth pass");
            capture("fog-0.png");
        }
        if (ticks == 130) apply("volumetric_fog_intensity", 100);
        if (ticks == 140) {
            uniform(1F);
            // Arrays.equals compares element by element, so all four program IDs must match in the
            // same order as at tick 40.
            require(Arrays.equals(fogPrograms, programs()), "Fog slider recompiled a shader");
        }
        if (ticks == 150) apply("water_quality", ElarisConfig.WaterQuality.HIGH);
        if (ticks == 180) {
            require(WaterHighRenderer.active() && visibleCustomWater(), "High water did not restore after Vanilla");
            capture("high-water.png");
        }
        if (ticks == 190) apply("water_quality", ElarisConfig.WaterQuality.VANILLA);
        // Moves the player to 1140.5, 101, 1597.5, which lies inside the tick-1 column (x
        // 1138–1143, y up to 125, z 1597); tick 212 then requires WATER fog with Vanilla water.
        if (ticks == 210) mc.m_91092_().execute(() -> {
            ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
            if (player != null)
                player.m_8999_(mc.m_91092_().m_129783_(), 1_140.5D, 101.0D, 1_597.5D, 180F, 0F);
        });
        if (ticks == 220) {
            vanilla();
            require(!UnderwaterRenderer.prepared(), "Vanilla retained underwater optics");
            require(mc.f_91063_.m_109153_().m_167685_() == FogType.WATER,
                    "Vanilla lost its underwater fog");
            capture("vanilla-underwater.png");
        }
        if (ticks == 230) {
            // Switches graphics to FABULOUS, calls a method on the client's world renderer, then
            // moves the player back to the outside view with a slight upward pitch.
            mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FABULOUS);
            mc.f_91060_.m_109818_();
            mc.m_91092_().execute(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                if (player != null)
                    player.m_8999_(mc.m_91092_().m_129783_(), 1_144.0D, 110.0D, 1_676.0D, 180F, -5F);
            });
        }
        if (ticks == 260) {
            vanilla();
            capture("vanilla-waterfall-fabulous.png");
        }
        // Tick 300 checks that STANDARD brings custom water back after Vanilla, now under
        // FABULOUS.
        if (ticks == 270) apply("water_quality", ElarisConfig.WaterQuality.STANDARD);
        if (ticks == 300) {
            require(WaterSurfaceState.enabled() && visibleCustomWater(),
                    "Low water did not restore after Vanilla in Fabulous");
            // The text "intensity = 1.0" comes from the tick-130 apply of 100.
            require(savedConfig().contains("intensity = 1.0"), "Fog intensity was not saved");
            System.out.println("[Settings105] PASS frames=" + frames + ", GL errors=" + errors
                    + "; live Low/Vanilla/High, Fancy/Fabulous, fog 0/50/100%, stable shader IDs, saved config");
            mc.m_91395_();
        }
    }

    /**
     * Checks that Vanilla water leaves no custom water in place: the feature is off and no water
     * pass can run, the high renderer is inactive and no custom water is visible, water SSR is
     * disabled, and the water color texture ID is not positive.
     */
    private static void vanilla() {
        require(!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
                        && !WaterSurfaceState.canRenderWaterPass(),
                "Vanilla retained a custom water hook");
        require(!WaterHighRenderer.active() && !visibleCustomWater(), "Vanilla retained custom water geometry");
        require(!ScreenSpaceReflectionSystem.settings(SsrConsumer.WATER).enabled(),
                "Vanilla retained water SSR");
        require(SharedPostResources.getWaterRenderColorTextureId() <= 0,
                "Vanilla retained a water framebuffer");
    }

    /**
     * Reaches the render section manager through the extension interface and the accessor; a null
     * world renderer counts as no visible water.
     */
    private static boolean visibleCustomWater() {
        Minecraft mc = Minecraft.m_91087_();
        SodiumWorldRenderer world = ((WorldRendererExtended) mc.f_91060_).sodium$getWorldRenderer();
        return world != null && WaterSurfaceRenderer.hasVisibleWater(
                ((SodiumWorldRendererAccessor) world).elaris$getRenderSectionManager());
    }

    /**
     * Goes through the same Option setter, applyChanges and storage save a menu change uses, so
     * the live state and the file on disk both reflect the new value.
     */
    private static void apply(String id, Object value) {
        @SuppressWarnings("unchecked") Option<Object> option = (Option<Object>) option(id);
        option.setValue(value);
        option.applyChanges();
        ElarisOptionStorage.INSTANCE.save();
    }

    /**
     * Rebuilds the pages on every call and matches only the path of each option ID, ignoring its
     * namespace; the first match wins, and an unknown ID throws instead of returning null.
     */
    private static Option<?> option(String id) {
        for (OptionPage page : ElarisEmbeddiumOptions.createPages())
            for (var option : page.getOptions()) if (option.getId().getPath().equals(id)) return option;
        throw new IllegalStateException("Missing menu option: " + id);
    }

    /**
     * Fixed order: fog, fog quality, combined post effects, combined quality; the same call
     * supplies the GL program ID used in uniform.
     */
    private static int[] programs() {
        return new int[]{ShaderManager.getFogShader().m_108943_(), ShaderManager.getFogQualityShader().m_108943_(),
                ShaderManager.getPostEffectsCombinedShader().m_108943_(),
                ShaderManager.getCombinedQualityShader().m_108943_()};
    }

    private static void uniform(float expected) {
        ShaderInstance shader = AtmosphereFog.getShader();
        float[] value = new float[1];
        // Asks GL for the uniform's current value in the fog program; it must be within 1e-6 of
        // the expected value.
        GL43.glGetUniformfv(shader.m_108943_(), GL43.glGetUniformLocation(shader.m_108943_(), "FogIntensity"), value);
        require(Math.abs(value[0] - expected) < 1e-06, "Fog uniform did not update live");
    }

    private static String savedConfig() {
        try { return Files.readString(Path.of("config", "elaris-client.toml")); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Resources close in reverse order, so the image is closed before the TextureBindingState
     * opened ahead of the screenshot. An IOException is rethrown directly, not through require, so
     * failed is not set.
     */
    private static void capture(String name) {
        try (TextureBindingState textures = new TextureBindingState();
             NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
            Files.createDirectories(Path.of("screenshots"));
            image.m_85056_(Path.of("screenshots", name).toFile());
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * failed is set before the throw, so both handlers stop even if a caller catches the
     * exception; the message is printed and a client method is called before throwing.
     */
    private static void require(boolean value, String message) {
        if (value) return;
        failed = true;
        System.err.println("[Settings105] FAIL " + message);
        Minecraft.m_91087_().m_91395_();
        throw new IllegalStateException(message);
    }

}
