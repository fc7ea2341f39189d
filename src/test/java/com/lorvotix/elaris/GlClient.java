package com.lorvotix.elaris;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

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

    /** The target's pixels, RGBA 0 to 255. */
    public static int[] image(RenderTarget target) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(target.f_83915_ * target.f_83916_ * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels(0, 0, target.f_83915_, target.f_83916_, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        int[] rgba = new int[pixels.capacity()];
        for (int i = 0; i < rgba.length; i++) rgba[i] = pixels.get(i) & 0xFF;
        return rgba;
    }
}
