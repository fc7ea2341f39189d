/*
 * Runs an automated screenshot sequence on the client, only when the system property
 * elaris.autocapture is set. The first title screen triggers a single world load. Each client tick
 * then counts up, pins the player to a fixed position and view, and advances a stage machine. Each
 * stage saves frames, changes Tonemap.tonemapMode and the elarisEnabled config, and finally jumps
 * time and stops the client. saveScreenshotDirect() reads the main render target's pixels and
 * writes them as a PNG.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ComparisonCaptureHandler {
    private ComparisonCaptureHandler() {
    }

    /**
     * Static state lasts for the whole session; hasAutoLoaded keeps the world load from repeating
     * if the title screen is initialised again.
     */
    private static boolean hasAutoLoaded = false;
    private static int tickCounter = 0;
    private static int stage = 0;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (System.getProperty("elaris.autocapture") == null) {
            return;
        }
        // Passes the current screen and a fixed world name to m_233133_.
        if (!hasAutoLoaded && event.getScreen() instanceof TitleScreen) {
            hasAutoLoaded = true;
            Minecraft mc = Minecraft.m_91087_();
            mc.m_231466_().m_233133_(event.getScreen(), "Тест");
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so tickCounter rises once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (System.getProperty("elaris.autocapture") == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Ticks are counted only while a level and player exist, so the counter starts once the
        // world is loaded.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        tickCounter++;

        // Hold the player at a fixed viewpoint while the captures are taken
        if (tickCounter >= 60 && tickCounter <= 160) {
            mc.f_91074_.m_6034_(22.045, 69.78676, -59.074);
            mc.f_91074_.m_146922_(125.7f);
            mc.f_91074_.m_146926_(16.2f);
            mc.f_91074_.f_19859_ = 125.7f;
            mc.f_91074_.f_19860_ = 16.2f;
            if (mc.f_91066_ != null) {
                mc.f_91066_.f_92062_ = true; // Hide the GUI
            }
        }

        // Take automatic snapshots at specific frames: each stage captures the frames drawn with
        // the setting the stage before it made, then sets up the next stage.
        if (stage == 0 && tickCounter == 60) {
            Tonemap.tonemapMode = 0; // Natural
            ElarisConfig.CLIENT.elarisEnabled.set(true);
        } else if (stage == 0 && tickCounter >= 100) {
            // The first capture comes 40 ticks after Natural is set at tick 60. Later stages wait
            // 15 ticks each, except that after the sunset jump at 145 the next capture waits until
            // 170; the run ends at 230.
            saveScreenshotDirect(new File("screenshots/day_elaris.png"));
            // Both files are written from the same frame, so they hold the same image under two
            // names.
            saveScreenshotDirect(new File("screenshots/day_elaris_natural.png"));
            Tonemap.tonemapMode = 1; // Vibrant
            ElarisConfig.CLIENT.elarisEnabled.set(true);
            stage = 1;
        } else if (stage == 1 && tickCounter >= 115) {
            saveScreenshotDirect(new File("screenshots/day_elaris_vibrant.png"));
            Tonemap.tonemapMode = 2; // Luxium
            ElarisConfig.CLIENT.elarisEnabled.set(true);
            stage = 2;
        } else if (stage == 2 && tickCounter >= 130) {
            saveScreenshotDirect(new File("screenshots/day_luxium.png"));
            Tonemap.tonemapMode = 0; // Reset
            ElarisConfig.CLIENT.elarisEnabled.set(false); // Vanilla
            stage = 3;
        } else if (stage == 3 && tickCounter >= 145) {
            saveScreenshotDirect(new File("screenshots/day_vanilla.png"));
            stage = 4;
            // The time jump happens only when m_91092_() returns non-null; otherwise the sunset
            // captures use the current time.
            if (mc.m_91092_() != null) {
                mc.m_91092_().m_129783_().m_8615_(12400L); // Jump to sunset
            }
            Tonemap.tonemapMode = 0; // Natural
            ElarisConfig.CLIENT.elarisEnabled.set(true);
        } else if (stage == 4 && tickCounter >= 170) {
            saveScreenshotDirect(new File("screenshots/sunset_elaris.png"));
            saveScreenshotDirect(new File("screenshots/sunset_elaris_natural.png"));
            Tonemap.tonemapMode = 1; // Vibrant
            ElarisConfig.CLIENT.elarisEnabled.set(true);
            stage = 5;
        } else if (stage == 5 && tickCounter >= 185) {
            saveScreenshotDirect(new File("screenshots/sunset_elaris_vibrant.png"));
            Tonemap.tonemapMode = 2; // Luxium
            ElarisConfig.CLIENT.elarisEnabled.set(true);
            stage = 6;
        } else if (stage == 6 && tickCounter >= 200) {
            saveScreenshotDirect(new File("screenshots/sunset_luxium.png"));
            Tonemap.tonemapMode = 0; // Reset
            ElarisConfig.CLIENT.elarisEnabled.set(false);
            stage = 7;
        } else if (stage == 7 && tickCounter >= 215) {
            saveScreenshotDirect(new File("screenshots/sunset_vanilla.png"));
            stage = 8;
        } else if (stage == 8 && tickCounter >= 230) {
            stage = 9;
            Tonemap.tonemapMode = -1; // Reset
            ElarisConfig.CLIENT.elarisEnabled.set(true);
            if (mc.f_91066_ != null) {
                mc.f_91066_.f_92062_ = false;
            }
            System.out.println("[Elaris] Automated comparison captures completed! Stopping client.");
            mc.m_91395_(); // Stop the client
        }
    }

    /**
     * Returns true after writing the PNG; any exception prints its message to stderr and returns
     * false.
     */
    public static boolean saveScreenshotDirect(File outputFile) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget target = mc.m_91385_();
            int width = target.f_83915_;
            int height = target.f_83916_;

            // Four bytes per pixel, e.g. 1920x1080 gives 2,073,600 pixels and 8,294,400 bytes.
            ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);

            // Save current read framebuffer binding
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

            // Bind our framebuffer as read source
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
            // The finally block restores the previous read framebuffer even if glReadPixels
            // throws.
            try {
                // Read RGBA bytes
                GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            } finally {
                // Revert binding
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            }

            // TYPE_INT_RGB drops the alpha byte that was read.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // OpenGL rows start at the bottom, so rows are flipped: with height 1080,
                    // image row 0 reads GL row 1079 at index (x + 1079*width)*4.
                    int i = (x + (height - 1 - y) * width) * 4;
                    // Masking with 0xFF turns each signed byte into 0 to 255.
                    int r = buffer.get(i) & 0xFF;
                    int g = buffer.get(i + 1) & 0xFF;
                    int b = buffer.get(i + 2) & 0xFF;
                    int rgb = (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, rgb);
                }
            }

            // Relative paths are resolved against the directory held in mc.f_91069_.
            File absFile = outputFile.isAbsolute() ? outputFile : new File(mc.f_91069_, outputFile.getPath());
            // The mkdirs result is not checked; if the directory still does not exist, the write
            // throws and the method returns false.
            if (absFile.getParentFile() != null && !absFile.getParentFile().exists()) {
                absFile.getParentFile().mkdirs();
            }

            ImageIO.write(image, "PNG", absFile);
            System.out.println("[Elaris] Saved direct frame capture to: " + absFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("[Elaris] Failed to save frame: " + e.getMessage());
            return false;
        }
    }
}
