package com.lorvotix.elaris;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModLoader;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * The start of the stand-in client for GL tests: a hidden window with a core context on the test
 * thread as the render thread, the client instance, and the mods loaded with their configs.
 */
public final class GlClient {
    private GlClient() {
    }

    public static Minecraft start(String name, int width, int height) throws Exception {
        Path gameDir = TestGameDir.create(name);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start; run the tests under xvfb-run");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "test", 0L, 0L);
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        Minecraft minecraft = new Minecraft(gameDir.toFile(), new Window(handle, width, height), new MainTarget(width, height));
        ModLoader.get().loadMods(gameDir);
        return minecraft;
    }
}
