/** Stand-in for Blaze3D's com.mojang.blaze3d.platform.GlStateManager: only the members Elaris uses. */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The raw GL calls, each issued every time. No state is cached to skip redundant calls: the mod
 * also changes GL state directly, so a cache could go stale.
 */
public final class GlStateManager {
    private GlStateManager() {}

    /**
     * None of these methods asserts the render thread, unlike Blaze3D's GlStateManager, whose
     * methods check the thread before calling GL.
     */
    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void _disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void _enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public static void _depthMask(boolean mask) {
        GL11.glDepthMask(mask);
    }

    public static void _depthFunc(int func) {
        GL11.glDepthFunc(func);
    }

    public static void _enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _glUseProgram(int id) {
        GL20.glUseProgram(id);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }
}
