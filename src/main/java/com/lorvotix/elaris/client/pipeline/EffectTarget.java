/*
 * Builds a colour-only render target and replaces its colour texture storage with the requested
 * internal format and float data type. It then checks that the GPU kept that format and that the
 * framebuffer is complete, and on either failure it releases the target and throws.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A depth-free texture target for screen-space effects whose colour texture
 * is reallocated with the caller's (floating-point) internal format.
 */
public final class EffectTarget extends TextureTarget {
    public EffectTarget(int width, int height, int internalFormat, int format) {
        super(width, height, false, Minecraft.f_91002_);
        try (var upload = new TextureUploadState()) {
            upload.bind(m_83975_());
            // Passing 0L as the data pointer allocates storage without uploading any pixels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL11.GL_FLOAT, 0L);
            int actual = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            if (actual != internalFormat) {
                throw new IllegalStateException("GPU could not allocate the requested screen-effect format");
            }
        } catch (RuntimeException error) {
            m_83930_();
            throw error;
        }
        m_83936_(GL11.GL_NEAREST);
        m_83947_(false);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            m_83930_();
            throw new IllegalStateException("GPU cannot render to the requested screen-effect format");
        }
    }
}
