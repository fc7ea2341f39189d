package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Lets a full-screen pass replace a scene it samples: begin() hands out a separate colour target of
 * the scene's size to draw into, and commit() copies the result back into the scene's colour. The
 * scene's depth is left as it was.
 */
public final class PostProcessSwapChain {
    /** Kept between frames and resized to match the scene. */
    private static TextureTarget swap;

    private PostProcessSwapChain() {}

    /** Returns the target to draw into while scene is sampled. A begin without commit is harmless. */
    public static RenderTarget begin(RenderTarget scene) {
        if (swap == null) {
            swap = new TextureTarget(scene.f_83915_, scene.f_83916_, false, Minecraft.f_91002_);
        } else if (swap.f_83915_ != scene.f_83915_ || swap.f_83916_ != scene.f_83916_) {
            swap.m_83941_(scene.f_83915_, scene.f_83916_, Minecraft.f_91002_);
        }
        return swap;
    }

    /** Copies what was drawn since begin() into scene's colour, then binds scene again. */
    public static void commit(RenderTarget scene) {
        if (swap == null) return;
        // Blits honour the scissor test, so it is off for the copy and restored afterwards.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, swap.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        GL30.glBlitFramebuffer(
                0, 0, swap.f_83915_, swap.f_83916_,
                0, 0, scene.f_83915_, scene.f_83916_,
                GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST
        );
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The raw framebuffer binds above bypass RenderTarget, so the scene is bound again.
        scene.m_83947_(true);
    }

    /** Frees the swap target; the next begin() creates it again. Safe to call repeatedly. */
    public static void releaseResources() {
        if (swap != null) swap.m_83930_();
        swap = null;
    }
}
