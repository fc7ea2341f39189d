/*
 * Prepares GL for 2D texture uploads from client memory: it saves the active unit, unit 0's
 * binding, the pixel unpack buffer and every listed unpack parameter, and then sets neutral
 * values. close restores them in reverse order, so it suits try-with-resources on the render
 * thread.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

public final class TextureUploadState implements AutoCloseable {
    private static final int[] UNPACK = {
            GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS, GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES,
            GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_UNPACK_LSB_FIRST
    };
    private final int activeTexture, texture, pbo;
    private final int[] previous = new int[UNPACK.length];

    public TextureUploadState() {
        RenderSystem.assertOnRenderThread();
        activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // With no unpack buffer bound, upload pointers refer to client memory rather than buffer
        // offsets.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        // Byte-aligned, tightly packed uploads with no skips or byte swapping.
        for (int i = 0; i < UNPACK.length; i++) {
            // previous follows UNPACK order, so close can restore each value by the same index.
            previous[i] = GL11.glGetInteger(UNPACK[i]);
            GL11.glPixelStorei(UNPACK[i], i == 0 ? 1 : 0);
        }
    }

    /**
     * Binds on whatever unit is active, which the constructor set to unit 0.
     */
    public void bind(int id) {
        GlStateManager._bindTexture(id);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    @Override
    public void close() {
        for (int i = 0; i < UNPACK.length; i++) {
            GL11.glPixelStorei(UNPACK[i], previous[i]);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        // Unit 0 is reselected before rebinding, because the saved texture belongs to unit 0, not
        // to the unit being restored.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        bind(texture);
        GlStateManager._activeTexture(activeTexture);
        GL13.glActiveTexture(activeTexture);
    }
}
