/*
 * Wraps caller-owned colour and depth textures in a new framebuffer whose two colour outputs go to
 * shader output locations chosen by the caller. Only the framebuffer is deleted on close, never
 * the textures.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.lwjgl.opengl.GL30;

/**
 * A framebuffer with two independently addressed colour outputs over
 * caller-owned textures.
 */
public final class MrtTarget extends RenderTarget implements AutoCloseable {
    private final int color, depth;

    public MrtTarget(int width, int height, int colorA, int locationA, int colorB, int locationB, int depthTexture) {
        // A positive depth texture id enables depth and is attached below; zero or less means no
        // depth.
        super(depthTexture > 0);
        if (locationA < 0 || locationB < 0 || locationA == locationB) {
            throw new IllegalArgumentException("Distinct MRT output locations required");
        }
        this.f_83917_ = this.f_83915_ = width;
        this.f_83918_ = this.f_83916_ = height;
        this.color = colorA;
        this.depth = depthTexture;
        this.f_83920_ = GL30.glGenFramebuffers();
        int previousRead = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.f_83920_);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + locationA, GL30.GL_TEXTURE_2D, colorA, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + locationB, GL30.GL_TEXTURE_2D, colorB, 0);
            if (depthTexture > 0) GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D, depthTexture, 0);
            // Draw-buffer slots between the two locations stay 0, which is GL_NONE; with locations
            // 0 and 2 the list is ATTACHMENT0, NONE, ATTACHMENT2.
            int[] outputs = new int[Math.max(locationA, locationB) + 1];
            outputs[locationA] = GL30.GL_COLOR_ATTACHMENT0 + locationA;
            outputs[locationB] = GL30.GL_COLOR_ATTACHMENT0 + locationB;
            GL30.glDrawBuffers(outputs);
            GL30.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0 + locationA);
            m_83949_();
        } catch (RuntimeException failure) {
            close();
            throw failure;
        } finally {
            // Restores the caller's read and draw framebuffer bindings whether or not setup
            // succeeded.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }

    /**
     * Reports colorA as this target's colour texture; colorB is reachable only through the
     * framebuffer.
     */
    @Override public int m_83975_() { return color; }
    @Override public int m_83980_() { return depth; }
    @Override public void m_83930_() { close(); }

    @Override public void close() {
        // Setting the id to -1 makes repeated closes harmless, including the one made through
        // m_83930_.
        if (f_83920_ >= 0) { GL30.glDeleteFramebuffers(f_83920_); f_83920_ = -1; }
    }
}
