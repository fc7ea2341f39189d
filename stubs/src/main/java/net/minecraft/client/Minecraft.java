package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.glfw.GLFW;

import standin.launch.ResourcePacks;

/**
 * Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton with the fields the
 * mod reads. The stand-in client constructs it (which makes it the instance), sets the level and
 * player, drives the partial tick and runs queued tasks. Resources come from the packs on the class
 * path (ResourcePacks: the mods' over the game's).
 */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Options f_91066_ = new Options();
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode(this);
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final RenderTarget f_91042_;
    private final Window window;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final ResourceManager resourceManager = Minecraft::classPathResource;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private float partialTick;
    private boolean paused;
    private IntegratedServer singleplayerServer;
    private CompletableFuture<Void> reload;
    private volatile boolean running = true;

    /** Makes the client; the calling thread becomes the game thread and this the instance. */
    public Minecraft(File gameDirectory, Window window, RenderTarget mainRenderTarget) {
        this.f_91069_ = gameDirectory;
        this.window = window;
        this.f_91042_ = mainRenderTarget;
        instance = this;
        if (window.m_85439_() != 0L) {
            GLFW.glfwSetFramebufferSizeCallback(window.m_85439_(), (handle, width, height) -> {
                window.onFramebufferResize(width, height);
                resizeDisplay();
            });
        }
    }

    /**
     * As the game's resizeDisplay, when the window's framebuffer changed size: the main target
     * takes the new size and a shown screen is laid out again.
     */
    public void resizeDisplay() {
        if (f_91042_ != null && (f_91042_.f_83915_ != window.m_85441_() || f_91042_.f_83916_ != window.m_85442_())) {
            f_91042_.m_83941_(window.m_85441_(), window.m_85442_(), f_91002_);
            System.out.println("[client] window resized to " + window.m_85441_() + "x" + window.m_85442_());
        }
        if (f_91080_ != null) {
            f_91080_.init(this, window.m_85445_(), window.guiScaledHeight());
        }
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    private static Optional<Resource> classPathResource(net.minecraft.resources.ResourceLocation location) {
        URL url = ResourcePacks.find(location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    /** Runs the task now on the game thread; from any other thread it waits for runAllTasks(). */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in client hook: runs the tasks other threads handed to execute. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Stand-in client hook: the partial tick of the frame being rendered. */
    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    /** Stand-in client hook: false once m_91395_ has asked the game to stop. */
    public boolean isRunning() {
        return running;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public float m_91296_() {
        return partialTick;
    }

    public void setLevel(ClientLevel level) {
        this.f_91073_ = level;
        f_91060_.setLevel(level);
    }

    public void clearLevel(Screen screen) {
        this.f_91073_ = null;
        this.f_91074_ = null;
        m_91152_(screen);
    }

    /** Releases the client's resources at shutdown; the stand-in holds none itself. */
    public void close() {
    }

    public void m_91395_() {
        running = false;
    }

    /** Replaces the screen: the old one is told it was removed, the new one is initialised at the GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen == null) {
            paused = false;
        } else {
            screen.init(this, window.m_85445_(), window.guiScaledHeight());
        }
    }

    public void m_91358_(boolean pauseOnly) {
        paused = true;
    }

    public boolean m_91104_() {
        return paused;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows();
    }

    /** The singleplayer server of the world opened from the title screen, or null. */
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** Stand-in client hook: a world was opened with this singleplayer server. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** The stand-in never shows a loading overlay. */
    public Overlay m_91265_() {
        return null;
    }

    public Window m_91268_() {
        return window;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public RenderTarget m_91385_() {
        return f_91042_;
    }

    /** Asks for a resource reload; it is done at the start of the next frame (reloadResources). */
    public CompletableFuture<Void> m_91391_() {
        if (reload == null) {
            reload = new CompletableFuture<>();
        }
        return reload;
    }

    /**
     * Stand-in client hook, at a frame's start: a reload asked for is done, as the game's loading
     * overlay does it: the shaders are loaded again, the mods registering theirs.
     */
    public void reloadResources() {
        if (reload != null) {
            CompletableFuture<Void> asked = reload;
            reload = null;
            try {
                f_91063_.reloadShaders(resourceManager);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            System.out.println("[client] resources reloaded");
            asked.complete(null);
        }
    }
}
