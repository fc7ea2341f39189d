/** Stand-in for Blaze3D's com.mojang.blaze3d.platform.Window: only the members Elaris uses. */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/**
 * Wraps the GLFW window the stand-in client opened. Its size is the framebuffer size; the GUI scale
 * is the largest whole number that leaves at least 320x240 scaled pixels (at least 1).
 */
public final class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiScale;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        onFramebufferResize(width, height);
    }

    /** The stand-in client calls this when the framebuffer size changes. */
    public void onFramebufferResize(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    /** Presents the frame: swaps the buffers and polls the window's events. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public int m_85445_() {
        return (width + guiScale - 1) / guiScale;
    }

    /** The GUI-scaled height, for the screens the stand-in client opens. */
    public int guiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    /** Leaves full screen (if it was) and sets the window size. */
    public void m_166447_(int width, int height) {
        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            GLFW.glfwSetWindowMonitor(handle, 0L, 0, 0, width, height, GLFW.GLFW_DONT_CARE);
        } else {
            GLFW.glfwSetWindowSize(handle, width, height);
        }
        onFramebufferResize(width, height);
    }

    public void m_85409_(boolean vsync) {
        GLFW.glfwSwapInterval(vsync ? 1 : 0);
    }
}
