/*
 * Saves the active texture unit and unit 0's 2D binding, switches to unit 0, and restores both on
 * close, so it is meant for try-with-resources on the render thread. Each change goes through
 * GlStateManager and also straight to GL, so both match.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class TextureBindingState implements AutoCloseable {
    private final int active, texture;

    public TextureBindingState() {
        RenderSystem.assertOnRenderThread();
        // Read before switching units, so close can return to the caller's unit.
        active = GL13.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Read after the switch, so this is unit 0's binding.
        texture = GL13.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    }

    public void bind(int id) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(id);
        GL13.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    @Override
    public void close() {
        bind(texture);
        GlStateManager._activeTexture(active);
        GL13.glActiveTexture(active);
    }
}
