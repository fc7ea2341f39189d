package com.lorvotix.elaris;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.ModLoader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The stand-in client's start-up for GL tests, in a fresh game directory: a hidden window on the
 * test thread as the render thread, the client instance, and the mods loaded with their configs.
 */
public final class GlClient {
    private GlClient() {
    }

    public static Minecraft start(String name, int width, int height) throws Exception {
        return Main.start(TestGameDir.create(name), width, height);
    }

    /** Without a window: the render thread, the mods loaded in a fresh game directory, and the client instance. */
    public static Minecraft windowless(String name) throws Exception {
        RenderSystem.initRenderThread();
        Path gameDir = TestGameDir.create(name);
        ModLoader.get().loadMods(gameDir);
        return new Minecraft(gameDir.toFile(), new Window(0L, 854, 480), null);
    }

    /** The target's pixels, RGBA 0 to 255. */
    public static int[] image(RenderTarget target) {
        return pixels(target.f_83920_, 0, 0, target.f_83915_, target.f_83916_);
    }

    /** The framebuffer's pixels in the rectangle from (x, y), RGBA 0 to 255. */
    public static int[] pixels(int framebuffer, int x, int y, int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL11.glReadPixels(x, y, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        int[] rgba = new int[pixels.capacity()];
        for (int i = 0; i < rgba.length; i++) rgba[i] = pixels.get(i) & 0xFF;
        return rgba;
    }
}
