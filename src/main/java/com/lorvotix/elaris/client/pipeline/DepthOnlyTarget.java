/*
 * A RenderTarget whose m_83950_ builds a framebuffer with a single float depth texture attached
 * and no color buffers for drawing or reading. The depth texture uses nearest filtering and
 * clamp-to-edge wrapping, and the m_83936_ override changes its filter later. If setup throws, the
 * constructor calls m_83930_ before rethrowing.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** Framebuffer with a single depth texture attachment and no color buffers. */
public final class DepthOnlyTarget extends RenderTarget {
    public DepthOnlyTarget(int width, int height) {
        super(true);
        // Any GL objects created before a failure are released by m_83930_ before the exception
        // propagates.
        try {
            this.m_83941_(width, height, Minecraft.f_91002_);
        } catch (RuntimeException failure) {
            this.m_83930_();
            throw failure;
        }
    }

    @Override
    public void m_83950_(int width, int height, boolean mac) {
        RenderSystem.assertOnRenderThreadOrInit();
        // Both pairs of size fields get the same width and height.
        this.f_83917_ = width;
        this.f_83915_ = width;
        this.f_83918_ = height;
        this.f_83916_ = height;
        this.f_83920_ = GlStateManager.glGenFramebuffers();
        this.f_83924_ = GlStateManager._genTexture();
        try (TextureUploadState texture = new TextureUploadState()) {
            texture.bind(this.f_83924_);
            // A zero data pointer allocates depth storage without uploading anything.
            GL30.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
                width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
            GL30.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_NEAREST);
            GL30.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_NEAREST);
            GL30.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
            GL30.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.f_83920_);
        GL30.glFramebufferTexture2D(
            GL30.GL_FRAMEBUFFER,
            GL30.GL_DEPTH_ATTACHMENT,
            GL11.GL_TEXTURE_2D,
            this.f_83924_,
            0);
        // With both buffers set to none, the framebuffer expects no color attachment for drawing
        // or reading.
        GL30.glDrawBuffer(GL11.GL_NONE);
        GL30.glReadBuffer(GL11.GL_NONE);
        this.m_83949_();
        // Records GL_NEAREST to match the filter parameters set on the depth texture above.
        this.f_83922_ = GL11.GL_NEAREST;
        this.m_83970_();
    }

    /**
     * The mode is recorded even before a texture exists; the texture parameters change only when
     * f_83924_ is positive.
     */
    @Override
    public void m_83936_(int mode) {
        this.f_83922_ = mode;
        if (this.f_83924_ > 0) {
            try (TextureBindingState texture = new TextureBindingState()) {
                texture.bind(this.f_83924_);
                GL30.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, mode);
                GL30.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, mode);
            }
        }
    }
}
