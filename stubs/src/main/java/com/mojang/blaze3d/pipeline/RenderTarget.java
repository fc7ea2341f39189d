/** Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderTarget: only the members Elaris uses. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * A framebuffer with an RGBA8 colour texture and, when made with depth, a depth texture (packed
 * depth-stencil once stencil is enabled). The constructor touches no GL; m_83941_ creates the
 * buffers.
 */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public int f_83920_ = -1;
    public int f_83922_ = GL11.GL_NEAREST;
    protected int f_83924_ = -1;
    protected int colorTextureId = -1;
    protected final boolean useDepth;
    private final float[] clearColor = {1.0F, 1.0F, 1.0F, 0.0F};
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** Resize: destroys the old buffers, then creates new ones through m_83950_. */
    public void m_83941_(int width, int height, boolean clearError) {
        RenderSystem.assertOnRenderThreadOrInit();
        if (f_83920_ >= 0) m_83930_();
        m_83950_(width, height, clearError);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void m_83930_() {
        RenderSystem.assertOnRenderThreadOrInit();
        m_83970_();
        if (f_83924_ > -1) {
            TextureUtil.releaseTextureId(f_83924_);
            f_83924_ = -1;
        }
        if (colorTextureId > -1) {
            TextureUtil.releaseTextureId(colorTextureId);
            colorTextureId = -1;
        }
        if (f_83920_ > -1) {
            GL30.glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    /** Creates the framebuffer and its textures at the given size, then clears it. */
    public void m_83950_(int width, int height, boolean clearError) {
        // There is no size check here, unlike Blaze3D, whose createBuffers throws
        // IllegalArgumentException for a width or height that is not positive or exceeds the
        // maximum texture size.
        RenderSystem.assertOnRenderThreadOrInit();
        f_83917_ = f_83915_ = width;
        f_83918_ = f_83916_ = height;
        f_83920_ = GlStateManager.glGenFramebuffers();
        colorTextureId = TextureUtil.generateTextureId();
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (useDepth) {
            f_83924_ = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(f_83924_);
            parameters(GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            if (stencilEnabled) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, width, height, 0,
                        GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, 0L);
            } else {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
            }
        }
        GlStateManager._bindTexture(colorTextureId);
        parameters(GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        GlStateManager._bindTexture(previousTexture);
        m_83936_(GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            int attachment = stencilEnabled ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT;
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, f_83924_, 0);
        }
        m_83949_();
        m_83954_(clearError);
        m_83970_();
    }

    private static void parameters(int filter) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /** Sets the colour texture's min and mag filter. */
    public void m_83936_(int mode) {
        RenderSystem.assertOnRenderThreadOrInit();
        f_83922_ = mode;
        if (colorTextureId <= 0) return;
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mode);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mode);
        GlStateManager._bindTexture(previousTexture);
    }

    /** Throws unless the bound framebuffer is complete. */
    public void m_83949_() {
        RenderSystem.assertOnRenderThreadOrInit();
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status == GL30.GL_FRAMEBUFFER_COMPLETE) return;
        String reason = switch (status) {
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER -> "GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER";
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER -> "GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER";
            case GL30.GL_FRAMEBUFFER_UNSUPPORTED -> "GL_FRAMEBUFFER_UNSUPPORTED";
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE -> "GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE";
            default -> "glCheckFramebufferStatus returned unknown status: 0x" + Integer.toHexString(status);
        };
        throw new RuntimeException(reason);
    }

    /** Binds this framebuffer for drawing (and reading); optionally sets the viewport to its view size. */
    public void m_83947_(boolean setViewport) {
        // Off the render thread this assertion throws, whereas Blaze3D's bindWrite queues the bind
        // as a render call.
        RenderSystem.assertOnRenderThread();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) GlStateManager._viewport(0, 0, f_83917_, f_83918_);
    }

    public void m_83970_() {
        RenderSystem.assertOnRenderThreadOrInit();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    /** Clears colour (to the clear colour) and depth; leaves the default framebuffer bound. */
    public void m_83954_(boolean clearError) {
        RenderSystem.assertOnRenderThreadOrInit();
        // Binds without touching the viewport, unlike Blaze3D, whose clear binds through
        // bindWrite(true) and so also sets the viewport to the target's size.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (useDepth) {
            GL11.glClearDepth(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        GL11.glClear(mask);
        if (clearError) GL11.glGetError();
        m_83970_();
    }

    /** Copies the other target's depth into this one (glBlitFramebuffer); leaves the default framebuffer bound. */
    public void m_83945_(RenderTarget other) {
        RenderSystem.assertOnRenderThreadOrInit();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, f_83920_);
        GL30.glBlitFramebuffer(0, 0, other.f_83915_, other.f_83916_, 0, 0, f_83915_, f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public int m_83980_() {
        return f_83924_;
    }

    /** Switches the depth texture to packed depth-stencil and recreates the buffers at the current size. */
    public void enableStencil() {
        if (stencilEnabled) return;
        stencilEnabled = true;
        m_83941_(f_83917_, f_83918_, false);
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
