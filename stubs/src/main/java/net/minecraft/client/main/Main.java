package net.minecraft.client.main;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.client.atmosphere.ElarisCloudRenderer;
import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.engine.SkyComponentCapture;
import com.lorvotix.elaris.client.gui.ConfigScreenModel;
import com.lorvotix.elaris.client.gui.ElarisConfigScreen;
import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.ElarisBlockLightExtension;
import com.lorvotix.elaris.client.lighting.KawaseSourceRegistry;
import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;
import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.GpuShadowFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.flood.CpuShadowsEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuFrameState;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.client.pipeline.ConfigInvalidationPlan;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;
import org.embeddedt.embeddium.gui.frame.tab.Tab;
import org.lwjgl.opengl.GL30;

import standin.launch.MixinReport;

/**
 * Stand-in for Minecraft's client main class: the stand-in client. It does the game's part and no
 * more: a hidden GLFW window with a GL core context, the mods loaded through the stand-in FML with
 * their configs, the shaders and the block atlas, a small level, and a number of frames in the
 * game's order; then it writes the last frame to a PNG, prints a report and closes as the game does.
 *
 * <p>Arguments: {@code --frames N} (default 3), {@code --out FILE} (default screenshots/frame.png),
 * {@code --size WxH} (default 854x480), {@code --time T} (the level's day time, default 1000),
 * {@code --rain R} (its rain level, 0 to 1, default 0), {@code --camera yaw,pitch} (the camera's
 * rotation in degrees, default 0,32), {@code --set path=value} (a value of a mod's config file,
 * written before the mods load, as a player editing the file), {@code --reload} (reload the resources'
 * shaders once before the frames, as F3+T does, and check the mod's programs), and {@code --load-only}
 * (load the mods, print the config and exit, with no window).
 *
 * <p>Screens, acted on as a player would once the level is built and before the frames:
 * {@code --screen config} presses the mod list's Config button for elaris (the ConfigScreenHandler
 * factory); {@code --option id=value} (repeatable) opens the tab that holds the Elaris option and
 * sets it through its control (a tick box is clicked until it shows the value, a slider dragged to
 * the value, a cycling button clicked until it shows the constant); {@code --warning yes|no} answers
 * the confirm screen an option opened; {@code --apply} presses Apply. {@code --screen studio} opens
 * ElarisConfigScreen, which no route in the mod opens (a development aid here), and
 * {@code --click-card N} clicks the on/off pill of card N (from 1) of its shown tab. The report then
 * gives the screens and tabs shown, each value the controls took, and the config lines that changed.
 *
 * <p>Level changes, made once the chunks have loaded, in order: {@code --break x,y,z} and
 * {@code --place x,y,z=block} as the server sends a block change, {@code --player-break x,y,z} and
 * {@code --player-place x,y,z=block} as the player's actions, {@code --unload cx,cz} drops a chunk,
 * {@code --view-radius N} changes the view radius. {@code --mesher vanilla} meshes the sections
 * through the vanilla rebuild task instead of Embeddium's, and {@code --fail-section x,y,z} makes
 * the meshing of the section at that origin fail. The report then gives the light sources, the
 * block light emission, the bloom sources and the meshing captures.
 *
 * <p>Shadows: each frame's level draws are printed, named by the shadow pass running;
 * {@code --reload-chunks N} reloads the chunks before frame N, as F3+A does. The report reads the
 * sky maps back in and beside the roof's shadow and behind the armor stand, and gives the local
 * light atlas, the volumes, the CPU shadows and the cutout draws. {@code --break-shader DEFINE}
 * makes the terrain programs compiled with that define fail to compile (ShaderReport).
 */
public final class Main {
    private static final String[] SPRITES = {"stone", "water_still", "lava_still", "glowstone", "torch", "sea_lantern", "oak_leaves"};
    private static final Map<String, Block> BLOCKS = Map.of("air", Blocks.f_50016_, "stone", Blocks.f_50069_, "torch", Blocks.f_50081_,
            "glowstone", Blocks.f_50141_, "sea_lantern", Blocks.f_50386_, "lava", Blocks.f_49991_, "oak_leaves", Blocks.f_50050_);
    /** The block changes and chunk unloads the arguments ask for, in order: "name argument". */
    private static final List<String> LEVEL_CHANGES = new ArrayList<>();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        Map<String, String> settings = new LinkedHashMap<>();
        List<String> optionValues = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--set" -> {
                    String[] pair = args[++i].split("=", 2);
                    settings.put(pair[0], pair[1]);
                }
                case "--option" -> optionValues.add(args[++i]);
                case "--break", "--place", "--player-break", "--player-place", "--unload" ->
                        LEVEL_CHANGES.add(args[i].substring(2) + " " + args[++i]);
                case "--load-only", "--apply", "--reload", "--new-level" -> options.put(args[i].substring(2), "true");
                default -> options.put(args[i].substring(2), args[++i]);
            }
        }
        Path gameDir = Path.of("").toAbsolutePath();
        if (!settings.isEmpty()) {
            writeSettings(gameDir.resolve("config"), settings);
        }
        if (options.containsKey("load-only")) {
            ModLoader.get().loadMods(gameDir);
            report(List.of(), 0, null);
            ModLoader.get().stopConfigWatcher();
            return;
        }
        run(gameDir, options, optionValues);
    }

    /**
     * The start-up up to the loaded mods: a hidden window with a GL core context, the calling thread
     * as the render thread, the client with its main target, and the mods with their configs.
     */
    public static Minecraft start(Path gameDir, int width, int height) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display? run under xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "Elaris", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("No GL core context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        int[] framebufferWidth = new int[1];
        int[] framebufferHeight = new int[1];
        GLFW.glfwGetFramebufferSize(handle, framebufferWidth, framebufferHeight);
        Minecraft minecraft = new Minecraft(gameDir.toFile(), new Window(handle, framebufferWidth[0], framebufferHeight[0]),
                new MainTarget(framebufferWidth[0], framebufferHeight[0]));
        ModLoader.get().loadMods(gameDir);
        return minecraft;
    }

    private static void run(Path gameDir, Map<String, String> options, List<String> optionValues) throws Exception {
        String[] size = options.getOrDefault("size", "854x480").split("x");
        int frames = Integer.parseInt(options.getOrDefault("frames", "3"));
        Path out = gameDir.resolve(options.getOrDefault("out", "screenshots/frame.png"));

        ShaderLoader.brokenDefine = options.get("break-shader");
        Minecraft minecraft = start(gameDir, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        minecraft.f_91066_.f_92063_ = true;
        minecraft.f_91066_.m_231817_().m_231514_(!"off".equals(options.get("vsync")));
        MainTarget main = (MainTarget) minecraft.m_91385_();
        minecraft.f_91060_.setMeshing("vanilla".equals(options.get("mesher")), options.containsKey("fail-section")
                ? blockPos(options.get("fail-section")) : null);
        // The title screen, as the game starts; a world a mod opens from it runs until the game stops.
        minecraft.m_91152_(new TitleScreen());
        if (minecraft.m_91092_() != null) {
            Singleplayer.play(minecraft, options.containsKey("frames") ? frames : 20000);
            return;
        }
        minecraft.m_91152_(null);
        List<String> shaders = enterLevel(minecraft);
        ClientLevel level = minecraft.f_91073_;
        level.setDayTime(Long.parseLong(options.getOrDefault("time", "1000")));
        level.setRainLevel(Float.parseFloat(options.getOrDefault("rain", "0")));
        String[] rotation = options.getOrDefault("camera", "0,32").split(",");
        String[] eye = options.getOrDefault("eye", "16,74,-7").split(",");
        double eyeX = Double.parseDouble(eye[0]), eyeY = Double.parseDouble(eye[1]), eyeZ = Double.parseDouble(eye[2]);
        minecraft.f_91074_.m_6034_(eyeX, eyeY - 1.6, eyeZ);
        minecraft.f_91063_.m_109153_().place(eyeX, eyeY, eyeZ, Float.parseFloat(rotation[0]), Float.parseFloat(rotation[1]));
        changeLevel(minecraft, level, options.get("view-radius"));
        if ("config".equals(options.get("screen"))) {
            configScreen(minecraft, optionValues, options.get("warning"), options.containsKey("apply"));
        } else if ("studio".equals(options.get("screen"))) {
            studioScreen(minecraft, options.get("click-card"));
        }

        if (options.containsKey("reload")) {
            shaders = minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
            List<String> broken = ShaderManager.PROGRAMS.stream().filter(name -> ShaderManager.get(name) == null
                    || !GL20.glIsProgram(ShaderManager.get(name).m_108943_())
                    || GL20.glGetProgrami(ShaderManager.get(name).m_108943_(), GL20.GL_LINK_STATUS) != GL11.GL_TRUE).toList();
            System.out.println("[client] resources reloaded (F3+T): " + (ShaderManager.PROGRAMS.size() - broken.size()) + " of "
                    + ShaderManager.PROGRAMS.size() + " ShaderManager programs are linked programs" + (broken.isEmpty() ? "" : "; not: " + broken));
        }

        List<String> debug = List.of();
        int synthetic = 0;
        List<String> draws = new ArrayList<>();
        List<String> cutoutDraws = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> noteLevelDraw(minecraft, event, draws, cutoutDraws));
        int reloadChunks = Integer.parseInt(options.getOrDefault("reload-chunks", "0"));
        float[][] waves = new float[2][], caustics = new float[2][];
        for (int frame = 0; frame < frames; frame++) {
            if (frame + 1 == reloadChunks) {
                // F3+A: the game's allChanged, where Embeddium reloads its world renderer; then the meshes are rebuilt.
                minecraft.f_91060_.m_109818_();
                System.out.println("[client] chunks reloaded (F3+A) before frame " + reloadChunks);
            }
            if (frame == frames - 1) {
                waves[0] = WaterReport.texture(GL30.GL_TEXTURE_2D_ARRAY, WaterHighRenderer.fieldTexture());
                caustics[0] = WaterReport.texture(GL11.GL_TEXTURE_2D, WaterHighRenderer.causticsTexture());
            }
            draws.clear();
            debug = frame(minecraft);
            synthetic += TemporalFrameSystem.isSyntheticThisFrame() ? 1 : 0;
            System.out.println("[client] frame " + (frame + 1) + " level draws: " + levelDraws(draws));
            if (changeLevelAfter(minecraft, level, frame + 1)) {
                frame(minecraft);
                WaterReport.bodies("after the changes made after frame " + (frame + 1) + " and one more frame");
            }
        }
        waves[1] = WaterReport.texture(GL30.GL_TEXTURE_2D_ARRAY, WaterHighRenderer.fieldTexture());
        caustics[1] = WaterReport.texture(GL11.GL_TEXTURE_2D, WaterHighRenderer.causticsTexture());
        Files.createDirectories(out.getParent());
        try (NativeImage image = Screenshot.m_92279_(main)) {
            image.m_85056_(out.toFile());
        }
        System.out.println("[client] shaders registered by the mods (" + shaders.size() + "): " + String.join(", ", shaders));
        System.out.println("[client] shadowless scene: single-pass captures " + SkyComponentCapture.optimizedFrames() + ", fallbacks "
                + SkyComponentCapture.fallbackFrames() + (SkyComponentCapture.failureReason().isEmpty() ? "" : " (" + SkyComponentCapture.failureReason() + ")")
                + "; colour texture " + ElarisEngine.getShadowlessSceneColorTextureId() + ", depth texture " + ElarisEngine.getShadowlessSceneDepthTextureId());
        System.out.println("[client] frames presented: " + (frames - synthetic) + " real, " + synthetic + " synthetic; frame generation "
                + TemporalFrameSystem.statusKey() + ", " + TemporalFrameSystem.timingDiagnostics());
        report(debug, frames, out);
        CelestialPath.State sky = CelestialPath.sample(level, minecraft.getPartialTick());
        int cube = ElarisSkyRenderer.getReflectionCacheTextureId();
        GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, cube);
        System.out.println("[client] sky: day time " + options.getOrDefault("time", "1000") + ", rain "
                + level.m_46722_(0F) + ", sun direction " + String.format("(%.3f, %.3f, %.3f)",
                sky.sunDirection().f_82479_, sky.sunDirection().f_82480_, sky.sunDirection().f_82481_) + ", moon used " + sky.usingMoon()
                + "; sky cube map " + (cube > 0 ? "texture " + cube + ", faces " + GL11.glGetTexLevelParameteri(
                GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, GL11.GL_TEXTURE_WIDTH) + " square" : "none")
                + "; cloud texture " + (ElarisCloudRenderer.get().textureId() > 0 ? ElarisCloudRenderer.get().textureId() : "none"));
        lightingReport(minecraft, level);
        shadowReport(minecraft, level, cutoutDraws);
        WaterReport.report(minecraft, out, waves, caustics);
        ShaderReport.report();
        if (options.containsKey("new-level")) {
            System.out.println("[client] GL objects after the frames: " + WaterReport.glObjects());
            buildLevel(minecraft);
            frame(minecraft);
            System.out.println("[client] GL objects after a new level and one frame: " + WaterReport.glObjects());
        }
        minecraft.close();
        if (options.containsKey("new-level")) {
            System.out.println("[client] GL objects after close: " + WaterReport.glObjects());
        }
        ModLoader.get().stopConfigWatcher();
        GLFW.glfwDestroyWindow(minecraft.m_91268_().m_85439_());
        GLFW.glfwTerminate();
    }

    /**
     * After the start-up, as the game goes from loading into a world: the shaders (returns the names
     * of those the mods registered), the block atlas, the level with the player and the camera.
     */
    public static List<String> enterLevel(Minecraft minecraft) throws Exception {
        List<String> shaders = minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
        stitchBlockAtlas(minecraft);
        buildLevel(minecraft);
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 0F, 32F);
        return shaders;
    }

    /**
     * One frame in the game's order: an asked-for resource reload, queued render calls and tasks,
     * the client tick, the main target bound, the render tick around the frame and the GUI's debug
     * text, the main target shown and the swap. Returns the F3 screen's right-hand lines.
     */
    public static List<String> frame(Minecraft minecraft) {
        minecraft.reloadResources();
        RenderSystem.replayQueue();
        minecraft.runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.f_91073_.tick(() -> true);
        minecraft.m_91304_().m_119428_(TextureAtlas.f_118259_).cycleAnimationFrames();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.m_91385_().m_83947_(true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        minecraft.f_91063_.render(minecraft.getPartialTick(), System.nanoTime(), true);
        List<String> debug = debugText(minecraft.m_91385_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        RenderTarget main = minecraft.m_91385_();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        minecraft.m_91268_().updateDisplay();
        return debug;
    }

    /**
     * Presses the mod list's Config button for elaris, sets each option through its control on the
     * tab that holds it, answers a confirm screen an option opens, presses Apply, and reports.
     */
    private static void configScreen(Minecraft minecraft, List<String> optionValues, String warning, boolean apply)
            throws Exception {
        Path file = elarisConfigFile();
        Map<String, String> fileBefore = configValues(file);
        Map<String, Object> keysBefore = configKeys();
        IModInfo elaris = ModList.get().getModContainerById("elaris").orElseThrow().getModInfo();
        minecraft.m_91152_(ConfigScreenHandler.getScreenFactoryFor(elaris).orElseThrow().apply(minecraft, minecraft.f_91080_));
        System.out.println("[client] Config pressed: " + describe(minecraft.f_91080_));
        if (!(minecraft.f_91080_ instanceof EmbeddiumVideoOptionsScreen screen)) {
            return;
        }
        for (String optionValue : optionValues) {
            String[] pair = optionValue.split("=", 2);
            Tab<?> tab = tabOf(screen, pair[0]);
            if (minecraft.f_91080_ != screen || tab == null) {
                System.out.println("[client] option " + pair[0] + " not set: "
                        + (tab == null ? "on no page" : describe(minecraft.f_91080_) + " is shown"));
                continue;
            }
            screen.getTabFrame().setTab(tab);
            Option<?> option = screen.findOption(new ResourceLocation("elaris", pair[0]));
            System.out.println("[client] option " + optionValue + " (tab " + tab.id() + "): "
                    + setThroughControl(minecraft, screen, option, pair[1]));
            if (minecraft.f_91080_ instanceof ConfirmScreen confirm) {
                System.out.println("[client] " + describe(confirm));
                if (warning != null) {
                    List<Button> buttons = confirm.m_6702_().stream()
                            .filter(Button.class::isInstance).map(Button.class::cast).toList();
                    Button button = buttons.get(warning.equals("yes") ? 0 : 1);
                    button.onPress();
                    System.out.println("[client] warning answered " + warning + " (pressed \"" + button.getMessage().getString()
                            + "\"): " + describe(minecraft.f_91080_) + "; " + pair[0] + " shows "
                            + option.getValue());
                }
            }
        }
        for (Tab<?> tab : screen.getTabFrame().getTabs()) {
            if (tab.content() instanceof OptionPage page && page.getId().getModId().equals("elaris")) {
                System.out.println("[client] page " + page.getId() + " \"" + page.getName().getString() + "\": "
                        + String.join(", ", page.getOptions().stream().map(option -> option.getId().getPath()
                        + (option.hasChanged() ? " = " + option.getValue() + " (changed)" : "")).toList()));
            }
        }
        if (apply) {
            if (minecraft.f_91080_ == screen) {
                screen.pressApply();
                System.out.println("[client] Apply pressed");
            } else {
                System.out.println("[client] Apply not pressed: " + describe(minecraft.f_91080_) + " is shown");
            }
        }
        System.out.println("[client] now shown: " + describe(minecraft.f_91080_));
        reportConfigChanges(file, fileBefore);
        Map<String, Object> keysAfter = configKeys();
        Set<String> changed = new TreeSet<>();
        keysAfter.forEach((key, value) -> {
            if (!Objects.equals(keysBefore.get(key), value)) {
                changed.add(key);
            }
        });
        System.out.println("[client] changed config keys, applied by QualityConfigReload in the next frame: " + changed);
        System.out.println("[client] their invalidation: " + ConfigInvalidationPlan.forChanges(changed));
    }

    /** The tab whose page holds the Elaris option with this id path, or null. */
    private static Tab<?> tabOf(EmbeddiumVideoOptionsScreen screen, String path) {
        for (Tab<?> tab : screen.getTabFrame().getTabs()) {
            if (tab.content() instanceof OptionPage page && page.getId().getModId().equals("elaris")
                    && page.getOptions().stream().anyMatch(option -> option.getId().getPath().equals(path))) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Works the option's control as a player: clicks a tick box until it shows the value (or until
     * another screen opens), drags a slider to the value, clicks a cycling button until it shows
     * the constant. Returns what the control then shows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String setThroughControl(Minecraft minecraft, Screen screen, Option<?> option, String value) {
        Control<?> control = option.getControl();
        if (control instanceof TickBoxControl box) {
            boolean target = Boolean.parseBoolean(value);
            for (int click = 0; click < 2 && (Boolean) option.getValue() != target && minecraft.f_91080_ == screen; click++) {
                if (!box.toggle()) {
                    return "refused (greyed out), shows " + option.getValue();
                }
            }
            return "shows " + option.getValue();
        }
        if (control instanceof SliderControl slider) {
            boolean taken = slider.setValueFromUser(Integer.parseInt(value));
            return (taken ? "" : "refused (greyed out), ") + "shows " + option.getValue()
                    + " (" + slider.getDisplayedValue().getString() + ")";
        }
        if (control instanceof CyclingControl cycling) {
            Enum<?> current = (Enum<?>) option.getValue();
            Enum<?> target = Enum.valueOf((Class) current.getDeclaringClass(), value);
            try {
                if (!cycling.select(target)) {
                    return "refused (greyed out), shows " + current;
                }
            } catch (IllegalArgumentException notOffered) {
                return "refused (" + target + " is not offered), shows " + current;
            }
            Enum<?> shown = (Enum<?>) option.getValue();
            return "shows " + shown + " (" + cycling.getNames()[shown.ordinal()].getString() + ")";
        }
        return "no control for " + control;
    }

    /** Opens ElarisConfigScreen, which no route in the mod opens, and clicks the on/off pill of card N of its tab. */
    private static void studioScreen(Minecraft minecraft, String clickCard) throws Exception {
        Path file = elarisConfigFile();
        Map<String, String> fileBefore = configValues(file);
        ElarisConfigScreen studio = new ElarisConfigScreen(minecraft.f_91080_);
        minecraft.m_91152_(studio);
        System.out.println("[client] studio opened: " + describe(studio));
        if (clickCard != null) {
            int number = Integer.parseInt(clickCard);
            // ElarisConfigScreen's layout: the panel is centred; its first tab is shown, with the
            // cards from panelY + 76, each 72 high (84 with a control row) and 8 apart; the pill is
            // 56x18, 12 in from the card's right edge and 8 down.
            int panelWidth = Math.min(680, Math.max(340, studio.f_96543_ - 24));
            int panelHeight = Math.min(460, Math.max(260, studio.f_96544_ - 24));
            int panelX = (studio.f_96543_ - panelWidth) / 2;
            int cardY = (studio.f_96544_ - panelHeight) / 2 + 76;
            ConfigScreenModel.Tab tab = ConfigScreenModel.createTabs().get(0);
            for (int i = 0; i < number - 1; i++) {
                ConfigScreenModel.FeatureCard card = tab.cards().get(i);
                cardY += (card.subSlider() == null && card.subChoice() == null ? 72 : 84) + 8;
            }
            ConfigScreenModel.FeatureCard card = tab.cards().get(number - 1);
            int x = panelX + panelWidth - 16 - 12 - 28;
            int y = cardY + 8 + 9;
            boolean was = card.mainOption().get();
            boolean taken = studio.m_6375_(x, y, 0);
            studio.m_6348_(x, y, 0);
            System.out.println("[client] clicked card " + number + " \"" + card.title().getString() + "\" (" + card.id()
                    + ") at " + x + "," + y + (taken ? "" : " (not taken)") + ": " + (was ? "ON" : "OFF") + " -> "
                    + (card.mainOption().get() ? "ON" : "OFF"));
            System.out.println("[client] studio now: " + describe(studio));
        }
        reportConfigChanges(file, fileBefore);
    }

    /** What a player sees of the screen: the options tab, or the text the screen draws. */
    private static String describe(Screen screen) {
        if (screen == null) {
            return "no screen";
        }
        String name = screen.getClass().getSimpleName();
        if (screen instanceof EmbeddiumVideoOptionsScreen options) {
            Tab<?> tab = options.getTabFrame().getSelectedTab();
            return name + ", tab " + tab.id() + " \"" + tab.title().getString() + "\"";
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0F);
        return name + ": " + String.join(" | ", graphics.drawnText()).replaceAll("\u00a7.", "");
    }

    private static Path elarisConfigFile() {
        return ModLoader.get().getConfigs().stream().map(ModConfig::getFullPath)
                .filter(path -> path.getFileName().toString().equals("elaris-client.toml")).findFirst().orElseThrow();
    }

    /** The values of a config file by section.key, as written. */
    private static Map<String, String> configValues(Path file) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        String section = "";
        for (String line : Files.readAllLines(file)) {
            String text = line.strip();
            if (text.startsWith("[")) {
                section = text.substring(1, text.length() - 1).strip() + ".";
            } else if (!text.isEmpty() && !text.startsWith("#")) {
                String[] pair = text.split("=", 2);
                values.put(section + pair[0].strip(), pair[1].strip());
            }
        }
        return values;
    }

    private static void reportConfigChanges(Path file, Map<String, String> before) throws Exception {
        Map<String, String> after = configValues(file);
        boolean any = false;
        for (Map.Entry<String, String> entry : after.entrySet()) {
            if (!entry.getValue().equals(before.get(entry.getKey()))) {
                System.out.println("[client] " + file.getFileName() + " " + entry.getKey() + " = " + entry.getValue()
                        + " (was " + before.get(entry.getKey()) + ")");
                any = true;
            }
        }
        if (!any) {
            System.out.println("[client] " + file.getFileName() + " unchanged");
        }
    }

    /** ElarisConfig.CLIENT's values by field name: the keys QualityConfigReload compares. */
    public static Map<String, Object> configKeys() throws IllegalAccessException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : ElarisConfig.Client.class.getFields()) {
            if (field.get(ElarisConfig.CLIENT) instanceof ForgeConfigSpec.ConfigValue<?> value) {
                values.put(field.getName(), value.get());
            }
        }
        return values;
    }

    /** Writes each path=value into the mod config file that defines the path, creating the file if need be. */
    private static void writeSettings(Path configDir, Map<String, String> settings) throws Exception {
        Files.createDirectories(configDir);
        Path file = configDir.resolve("elaris-client.toml");
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).build()) {
            if (Files.exists(file)) {
                config.load();
            }
            settings.forEach((path, value) -> config.set(path, parse(value)));
            config.save();
        }
    }

    private static Object parse(String value) {
        if (value.equals("true") || value.equals("false")) {
            return Boolean.parseBoolean(value);
        }
        try {
            return value.contains(".") ? (Object) Double.parseDouble(value) : (Object) Integer.parseInt(value);
        } catch (NumberFormatException notANumber) {
            return value;
        }
    }

    /**
     * Lays out the block atlas from generated 16x16 sprites (lava animated over two frames), uploads it, and tells
     * the mods it was stitched.
     */
    private static void stitchBlockAtlas(Minecraft minecraft) {
        NativeImage atlasImage = new NativeImage(16 * 8, 16, false);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        int[][] colors = {{125, 125, 125}, {50, 90, 200}, {230, 110, 20}, {250, 210, 110}, {255, 200, 60}, {200, 230, 220}, {140, 140, 140}};
        for (int i = 0; i < SPRITES.length; i++) {
            NativeImage sprite = new NativeImage(16, i == 2 ? 32 : 16, false);
            for (int y = 0; y < sprite.m_85084_(); y++) {
                for (int x = 0; x < 16; x++) {
                    // A little grain, so the surfaces read as textured; the second lava frame's moves on.
                    int grain = ((x * 7 + y * 13 + i * 5 + y / 16 * 5) * 37 % 23) - 11;
                    int r = Math.max(0, Math.min(255, colors[i][0] + grain));
                    int g = Math.max(0, Math.min(255, colors[i][1] + grain));
                    int b = Math.max(0, Math.min(255, colors[i][2] + grain));
                    boolean clear = i == 4 && (x < 7 || x > 8) || i == 6 && (x * 3 + y * 5) % 7 == 0;
                    int abgr = (clear ? 0 : 0xFF000000) | b << 16 | g << 8 | r;
                    sprite.m_84988_(x, y, abgr);
                    if (y < 16) atlasImage.m_84988_(i * 16 + x, y, abgr);
                }
            }
            sprites.add(new TextureAtlasSprite(new SpriteContents(new ResourceLocation("minecraft", "block/" + SPRITES[i]), sprite), i * 16, 0));
        }
        DynamicTexture texture = new DynamicTexture(atlasImage);
        TextureAtlas atlas = minecraft.m_91304_().m_119428_(TextureAtlas.f_118259_);
        atlas.stitch(texture.m_117963_(), atlasImage.m_84982_(), atlasImage.m_85084_(), 0, sprites);
        Map<Block, Integer> spriteOf = Map.of(Blocks.f_50069_, 0, Blocks.f_49990_, 1, Blocks.f_49991_, 2,
                Blocks.f_50141_, 3, Blocks.f_50081_, 4, Blocks.f_50386_, 5, Blocks.f_50050_, 6);
        minecraft.f_91060_.setBlockAtlas(texture.m_117963_(), (BlockState state) -> {
            int index = spriteOf.getOrDefault(state.m_60734_(), 0);
            return new float[]{index / 8F, 0F, (index + 1) / 8F, 1F};
        });
        ModLoader.get().postEvent(new TextureStitchEvent.Post(atlas));
    }

    /**
     * Two by two chunks: stone ground from y 60 to 64, a water pool four blocks deep, torches, lava, glowstone, a sea lantern
     * and a roofed corner; then the level is set and each chunk arrives as the game receives it.
     */
    private static void buildLevel(Minecraft minecraft) {
        ClientLevel level = new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2);
        BlockState stone = Blocks.f_50069_.m_49966_();
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                // The ground is stone from y 60 to 64; the pool's water fills it from 61 to 64.
                boolean pool = x >= 8 && x < 16 && z >= 10 && z < 18;
                for (int y = 60; y <= 64; y++) {
                    level.m_7731_(new BlockPos(x, y, z), pool && y > 60 ? Blocks.f_49990_.m_49966_() : stone, 3);
                }
            }
        }
        for (int x = 22; x < 26; x++) {
            for (int z = 8; z < 10; z++) {
                level.m_7731_(new BlockPos(x, 64, z), Blocks.f_49991_.m_49966_(), 3);
            }
        }
        for (int x = 20; x < 28; x++) {
            for (int z = 20; z < 28; z++) {
                level.m_7731_(new BlockPos(x, 69, z), stone, 3);
            }
        }
        for (int y = 65; y < 69; y++) {
            for (int[] corner : new int[][]{{20, 20}, {27, 20}, {20, 27}, {27, 27}}) {
                level.m_7731_(new BlockPos(corner[0], y, corner[1]), stone, 3);
            }
        }
        level.m_7731_(new BlockPos(5, 65, 6), Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(new BlockPos(18, 65, 12), Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(new BlockPos(23, 65, 23), Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(new BlockPos(4, 65, 20), Blocks.f_50141_.m_49966_(), 3);
        level.m_7731_(new BlockPos(26, 65, 4), Blocks.f_50386_.m_49966_(), 3);
        minecraft.setLevel(level);
        ArmorStand stand = new ArmorStand(level);
        stand.m_6034_(12.0, 65.0, 4.0);
        level.addEntity(stand);
        minecraft.f_91074_ = new LocalPlayer(level);
        minecraft.f_91074_.m_6034_(16.0, 72.4, -7.0);
        level.addEntity(minecraft.f_91074_);
        for (int chunkX = 0; chunkX < 2; chunkX++) {
            for (int chunkZ = 0; chunkZ < 2; chunkZ++) {
                LevelChunk chunk = level.m_7726_().replaceWithPacketData(chunkX, chunkZ, null, null, null);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
                minecraft.f_91060_.sodium$getWorldRenderer().onSectionAdded(chunkX, 4, chunkZ);
            }
        }
        // The renderer compiles the sections of the chunks that arrived.
        minecraft.f_91060_.m_109818_();
    }

    /**
     * Makes the block changes and chunk unloads the arguments ask for, as the server (--break,
     * --place, --unload) or the player (--player-break, --player-place) makes them, then the view
     * radius change; the renderer meshes the changed sections again before it next draws (and
     * compiles all again after a chunk unload or a view radius change). The light sources are printed
     * before and after each.
     */
    private static void changeLevel(Minecraft minecraft, ClientLevel level, String viewRadius) {
        printLightSources(minecraft, level, "after the chunks loaded");
        for (String change : LEVEL_CHANGES) {
            if (change.contains("@")) {
                continue;
            }
            String[] parts = change.split(" ", 2);
            String[] target = parts[1].split("=", 2);
            switch (parts[0]) {
                case "break" -> level.m_7731_(blockPos(target[0]), Blocks.f_50016_.m_49966_(), 3);
                case "place" -> level.m_7731_(blockPos(target[0]), BLOCKS.get(target[1]).m_49966_(), 3);
                case "player-break" -> minecraft.f_91072_.startDestroyBlock(blockPos(target[0]));
                case "player-place" -> minecraft.f_91072_.useItemOn(blockPos(target[0]), BLOCKS.get(target[1]).m_49966_());
                default -> {
                    String[] chunk = target[0].split(",");
                    level.m_7726_().drop(Integer.parseInt(chunk[0]), Integer.parseInt(chunk[1]));
                }
            }
            printLightSources(minecraft, level, "after --" + change);
        }
        if (viewRadius != null) {
            level.m_7726_().updateViewRadius(Integer.parseInt(viewRadius));
            System.out.println("[client] view radius " + viewRadius + ": bloom sources " + KawaseSourceRegistry.get().size());
        }
        if (LEVEL_CHANGES.stream().anyMatch(change -> change.startsWith("unload")) || viewRadius != null) {
            minecraft.f_91060_.m_109818_();
        }
    }

    /**
     * Makes the block changes the arguments ask for after the given frame (a change ending in @N),
     * as the server sends them; returns whether there were any.
     */
    private static boolean changeLevelAfter(Minecraft minecraft, ClientLevel level, int frame) {
        boolean any = false;
        for (String change : LEVEL_CHANGES) {
            if (change.endsWith("@" + frame)) {
                String[] target = change.substring(change.indexOf(' ') + 1, change.indexOf('@')).split("=", 2);
                level.m_7731_(blockPos(target[0]), BLOCKS.get(change.startsWith("break") ? "air" : target[1]).m_49966_(), 3);
                System.out.println("[client] after frame " + frame + ": --" + change);
                any = true;
            }
        }
        return any;
    }

    private static BlockPos blockPos(String xyz) {
        String[] c = xyz.split(",");
        return new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
    }

    /** The light sources Elaris tracks, nearest the camera first, with their distances. */
    private static void printLightSources(Minecraft minecraft, ClientLevel level, String when) {
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        List<String> sources = new ArrayList<>();
        for (BlockPos pos : TorchLightingState.get().getClosestSources(camera, 64.0 * 64.0, 256)) {
            sources.add(String.format("%s %d,%d,%d (%.1f)", level.m_8055_(pos), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    Math.sqrt(camera.m_82557_(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)))));
        }
        System.out.println("[client] light sources " + when + ", nearest the camera first: " + sources);
    }

    /**
     * The state of the light sources after the frames: the tracked sources, the block light
     * engine's emission, the block light test, the bloom sources and the meshing captures.
     */
    private static void lightingReport(Minecraft minecraft, ClientLevel level) throws ReflectiveOperationException {
        printLightSources(minecraft, level, "after the frames");
        BlockLightEngine engine = (BlockLightEngine) level.m_5518_().m_75814_(LightLayer.BLOCK);
        List<String> emission = new ArrayList<>();
        for (BlockPos pos : List.of(new BlockPos(18, 65, 12), new BlockPos(4, 65, 20), new BlockPos(26, 65, 4), new BlockPos(22, 64, 8))) {
            BlockState state = level.m_8055_(pos);
            emission.add(state + " " + engine.getEmission(pos.m_121878_(), state) + " (light worked out: "
                    + level.m_5518_().checkedLight(pos) + ")");
        }
        System.out.println("[client] torch lighting " + (TorchLightingState.get().isEnabled() ? "on" : "off") + ", lava-only emission "
                + ((ElarisBlockLightExtension) engine).elaris$isLavaOnly() + "; block light engine emission: " + emission);
        System.out.println("[client] block light test " + (BlockLightingManager.enabled() ? "on" : "off") + ": "
                + WaterReport.field(null, BlockLightingManager.class, "size") + " lights selected near the camera");
        System.out.println("[client] bloom sources: " + KawaseSourceRegistry.get().size());
        SurfaceGeometryService surfaces = SurfaceGeometryService.get();
        System.out.println("[client] surface captures: " + surfaces.capturedSections().size() + " sections "
                + new TreeSet<>(surfaces.capturedSections().stream().map(origin -> origin.m_123341_() + "," + origin.m_123342_() + ","
                + origin.m_123343_()).toList()) + ", " + surfaces.openCaptures() + " left open");
    }

    /**
     * Notes each level draw when it ends, by the capture pass Elaris has running (the sky cascades
     * by their depth texture), and the cutout draws of the main level draw.
     */
    private static void noteLevelDraw(Minecraft minecraft, RenderLevelStageEvent event, List<String> draws, List<String> cutoutDraws) {
        boolean main = !ElarisEngine.isAnyShadowCapturePass();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS && main) {
            cutoutDraws.clear();
            cutoutDraws.addAll(ShaderChunkRenderer.takeCutoutDraws());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            CelestiaShadowEngine sky = CelestiaShadowEngine.get();
            draws.add(ElarisEngine.isGpuShadowAtlasCapturePass() ? "local atlas face" : sky.isRenderingEntityShadowPass() ? "sky entity map"
                    : sky.isRebuildingShadowMap() ? "sky cascade " + minecraft.m_91385_().m_83980_()
                    : main ? "main" : "shadowless scene");
        }
    }

    /** The level draws in order, repeats counted, the sky cascades named once their textures are known. */
    private static String levelDraws(List<String> draws) {
        CelestiaFrameState sky = CelestiaShadowEngine.get().frameState();
        List<String> named = new ArrayList<>();
        for (String draw : draws) {
            String name = draw.equals("sky cascade " + sky.nearDepthTexture()) ? "near sky cascade"
                    : draw.equals("sky cascade " + sky.farDepthTexture()) ? "far sky cascade" : draw;
            String[] last = named.isEmpty() ? new String[]{""} : named.get(named.size() - 1).split(" x");
            if (last[0].equals(name)) {
                named.set(named.size() - 1, name + " x" + (last.length > 1 ? Integer.parseInt(last[1]) + 1 : 2));
            } else {
                named.add(name);
            }
        }
        return String.join(", ", named);
    }

    /**
     * The shadows after the frames: the sky maps read back inside and outside the roofed corner's
     * shadow (its roof carried down along the light to the floor, and open floor beside it) and at
     * the armor stand, the local atlas texel next to each light, the volumes, the CPU shadows and the
     * cutout draws of the last main level draw.
     */
    private static void shadowReport(Minecraft minecraft, ClientLevel level, List<String> cutoutDraws) {
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        CelestiaShadowEngine engine = CelestiaShadowEngine.get();
        CelestiaFrameState sky = engine.frameState();
        CelestialPath.State path = CelestialPath.sample(level, minecraft.getPartialTick());
        if (!sky.enabled()) {
            System.out.println("[client] sky shadows off, no maps held");
        } else {
            Vector3f light = sky.lightDirection();
            System.out.println(String.format("[client] sky shadows: light direction (%.3f, %.3f, %.3f), the %s's (moon light %s); "
                    + "near map %s, far map %s, entity map %s", light.x, light.y, light.z, path.usingMoon() ? "moon" : "sun",
                    sky.moonLight(), size(sky.nearDepthTexture()), size(sky.farDepthTexture()), size(sky.entityDepthTexture())));
            Vec3 shade = new Vec3(24 - light.x * 4 / light.y, 65, 24 - light.z * 4 / light.y);
            System.out.println("[client] sky shadow texels: in the roof's shadow " + skyTexel(camera, shade) + "; open floor "
                    + skyTexel(camera, new Vec3(shade.f_82479_, 65, 1.5)));
            if (sky.entityShadowEnabled()) {
                Vec3 floor = new Vec3(12 - light.x * 0.9 / light.y, 65, 4 - light.z * 0.9 / light.y);
                Vector3f at = engine.entityLightFromWorldRelative().transformProject(relative(floor, camera));
                System.out.println(String.format("[client] sky entity map at the floor (%.1f, 65, %.1f) behind the armor stand: "
                        + "texel %.4f, the floor %.4f", floor.f_82479_, floor.f_82481_, depthAt(sky.entityDepthTexture(), at.x, at.y), at.z));
            }
        }
        GpuShadowFrameState local = ElarisGpuShadows.frameState();
        List<String> lights = new ArrayList<>();
        for (int i = 0; i < local.lightCount(); i++) {
            float[] l = local.lights();
            BlockPos pos = BlockPos.m_274446_(camera.m_82520_(l[i * 4], l[i * 4 + 1], l[i * 4 + 2]));
            String below = "";
            if (local.atlasTexture() > 0) {
                // The east face (PX, the first; up is -y, so the floor is at its top) 0.9 down from its middle: the depth to
                // a distance along the face with its near 0.1 and far the light's reach.
                float d = depthAt(local.atlasTexture(), 0.5F / 6F, (i + 0.95F) / ElarisGpuShadows.MAX_LIGHTS) * 2F - 1F;
                float near = 0.1F, far = l[i * 4 + 3];
                below = String.format(", east face towards the floor: surface %.2f across", 2F * near * far / (far + near - d * (far - near)));
            }
            lights.add(level.m_8055_(pos) + " " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + " (tile " + i + below + ")");
        }
        System.out.println("[client] local light shadows: " + (!local.enabled() ? "off, nothing held" : (local.atlasTexture() > 0
                ? "atlas " + size(local.atlasTexture()) + ", light grid texture " + local.lightGridTexture()
                : "baked hard volume, faces " + Arrays.toString(IntStream.range(0, 6).map(ElarisGpuShadows::bakedHardTexture).toArray()))
                + ", lights " + lights));
        GpuFrameState vanilla = GpuShadowVanilla.frameState();
        System.out.println("[client] vanilla volume: " + (!vanilla.enabled() ? "off, nothing held" : size(vanilla.volumeTexture())
                + String.format(" over %.0fx%.0fx%.0f blocks from %s", vanilla.sizeX(), vanilla.sizeY(), vanilla.sizeZ(),
                camera.m_82520_(vanilla.minX(), vanilla.minY(), vanilla.minZ())) + ", fast light faces " + Arrays.toString(new int[]{
                vanilla.fastLightPX(), vanilla.fastLightNX(), vanilla.fastLightPY(), vanilla.fastLightNY(), vanilla.fastLightPZ(), vanilla.fastLightNZ()})));
        System.out.println("[client] CPU shadows: " + (CpuShadowsEngine.isActive() ? CpuShadowsEngine.polygons().size() + " polygons" : "off")
                + "; cutout draws of the last main level draw: " + cutoutDraws);
    }

    /** Where the point falls in the near sky map, else the far one: the map's texel there and the point's depth. */
    private static String skyTexel(Vec3 camera, Vec3 point) {
        CelestiaShadowEngine engine = CelestiaShadowEngine.get();
        CelestiaFrameState sky = engine.frameState();
        for (int i = 0; i < 2; i++) {
            Vector3f at = (i == 0 ? engine.nearLightFromWorldRelative() : engine.farLightFromWorldRelative())
                    .transformProject(relative(point, camera));
            if (at.x < 0F || at.y < 0F || at.x > 1F || at.y > 1F) continue;
            float texel = depthAt(i == 0 ? sky.nearDepthTexture() : sky.farDepthTexture(), at.x, at.y);
            return String.format("(%.1f, %.1f, %.1f), %s map: texel %.4f, the point %.4f, %s", point.f_82479_, point.f_82480_,
                    point.f_82481_, i == 0 ? "near" : "far", texel, at.z,
                    texel < at.z - 2F * (i == 0 ? sky.baseBiasNear() : sky.baseBiasFar()) ? "shadowed" : "lit");
        }
        return point + ": outside both maps";
    }

    private static Vector3f relative(Vec3 point, Vec3 camera) {
        return new Vector3f((float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_));
    }

    /** The depth texel of a depth texture at texture coordinates u, v, read through a framebuffer. */
    private static float depthAt(int texture, float u, float v) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int x = (int) (u * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
        int y = (int) (v * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        int framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        float[] depth = new float[1];
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL30.glDeleteFramebuffers(framebuffer);
        return depth[0];
    }

    private static String size(int texture) {
        if (texture <= 0) {
            return "none";
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        return "texture " + texture + " " + GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) + "x"
                + GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
    }

    /** The F3 screen's right-hand lines, as the game gives them to the debug text event. */
    private static List<String> debugText(RenderTarget main) {
        ArrayList<String> right = new ArrayList<>();
        right.add("Java: " + System.getProperty("java.version"));
        right.add("");
        right.add("Display: " + main.f_83915_ + "x" + main.f_83916_ + " (" + GL11.glGetString(GL11.GL_VENDOR) + ")");
        right.add(GL11.glGetString(GL11.GL_RENDERER));
        right.add(GL11.glGetString(GL11.GL_VERSION));
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(right));
        return right;
    }

    private static void report(List<String> debug, int frames, Path out) throws Exception {
        ModList.get().getMods().forEach(mod ->
                System.out.println("[client] mod " + mod.getModId() + " " + mod.getVersion()));
        MixinReport.audit().forEach(line -> System.out.println("[client] mixin " + line));
        for (ModConfig config : ModLoader.get().getConfigs()) {
            System.out.println("[client] config " + config.getFullPath());
            for (String line : out != null ? List.<String>of() : Files.readAllLines(config.getFullPath())) {
                if (!line.isBlank() && !line.stripLeading().startsWith("#")) {
                    System.out.println("[client]   " + line.strip());
                }
            }
        }
        if (out != null) {
            System.out.println("[client] frames " + frames + ", last frame written to " + out);
            debug.forEach(line -> System.out.println("[client] F3 " + line.replaceAll("\u00a7.", "")));
        }
    }
}
