/*
 * Draws one quad covering a render target through a given shader, either immediately or inside a
 * Batch. An immediate draw saves projection, sorting, shader textures 0 to 2, shader colour and
 * model-view, draws in pixel space with the render-thread tesselator, and restores all of it in a
 * finally block. A Batch saves that state once, sets a unit projection and draws a cached static
 * quad. While a batch is open, every draw overload routes to it through the static batch field,
 * and open batches form a stack through their parent links.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Draws a full-screen quad explicitly into the requested RenderTarget.
 */
public final class FullscreenPass {
    /**
     * Scratch matrix reused on each immediate draw; it holds the caller's projection until the
     * finally block restores it.
     */
    private static final Matrix4f PREVIOUS_PROJECTION = new Matrix4f();
    private static final Matrix4f ORTHO = new Matrix4f();
    /**
     * Moves geometry at z=0 to depth 2000, inside the 1000 to 3000 range of both orthographic
     * projections, so the quad is not clipped.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f().translation(0.0F, 0.0F, -2000.0F);
    /**
     * Unit square with y flipped (bottom=1, top=0), so the vertex (0,1) lands at the bottom-left
     * of the viewport, where it carries texture coordinate (0,0).
     */
    private static final Matrix4f UNIT_ORTHO = new Matrix4f().setOrtho(0.0F, 1.0F, 1.0F, 0.0F, 1000.0F, 3000.0F);
    /**
     * Built lazily by the first batch draw and reused until releaseResources closes it; the next
     * batch draw then rebuilds it.
     */
    private static VertexBuffer quad;
    /**
     * Innermost open batch, or null when draws run unbatched.
     */
    private static Batch batch;

    private FullscreenPass() {}

    public static void draw(ShaderInstance shader, RenderTarget destination) {
        draw(shader, destination, false);
    }

    public static void draw(ShaderInstance shader, RenderTarget destination, boolean writeDepth) {
        draw(shader, destination, writeDepth, null);
    }

    public static void draw(ShaderInstance shader, RenderTarget destination, boolean writeDepth, Runnable afterApply) {
        // Inside a batch no state is saved here; the batch restores state when it is closed.
        if (batch != null) {
            batch.draw(shader, destination, writeDepth, afterApply); return;
        }
        Matrix4f previousProjection = PREVIOUS_PROJECTION.set(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        int savedTexture0 = RenderSystem.getShaderTexture(0);
        int savedTexture1 = RenderSystem.getShaderTexture(1);
        int savedTexture2 = RenderSystem.getShaderTexture(2);
        float[] savedColor = RenderSystem.getShaderColor();
        float savedRed = savedColor[0], savedGreen = savedColor[1], savedBlue = savedColor[2], savedAlpha = savedColor[3];
        // Pixel-space projection: for a 1920x1080 destination, x runs from 0 to 1920 and y runs
        // from 1080 at the bottom to 0 at the top.
        Matrix4f ortho = ORTHO.setOrtho(0, destination.f_83917_, destination.f_83918_, 0, 1000, 3000);
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        // Pushes the model-view stack and applies the same -2000 translation as MODEL_VIEW; the
        // finally block pops it.
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        modelViewStack.m_252880_(0.0F, 0.0F, -2000.0F);
        RenderSystem.applyModelViewMatrix();
        try {
            destination.m_83947_(true);
            RenderSystem.viewport(0, 0, destination.f_83917_, destination.f_83918_);
            RenderSystem.setProjectionMatrix(ortho, VertexSorting.f_276633_);
            if (shader.f_173308_ != null) shader.f_173308_.m_5679_(MODEL_VIEW);
            if (shader.f_173309_ != null) shader.f_173309_.m_5679_(ortho);
            GlStateManager._colorMask(true, true, true, true);
            // When depth is written, the test stays on with GL_ALWAYS because OpenGL writes depth
            // only while the depth test is enabled; every fragment passes and overwrites the
            // stored depth.
            if (writeDepth) {
                GlStateManager._enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_ALWAYS);
            } else GlStateManager._disableDepthTest();
            GlStateManager._depthMask(writeDepth);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            // Blending is off and the blend function is also set to plain replacement, so the quad
            // overwrites the destination.
            GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO);
            shader.m_173363_();
            // Runs after the shader is applied, so any extra uniforms or bindings it sets are in
            // place for the draw.
            if (afterApply != null) afterApply.run();
            Tesselator tessellator = RenderSystem.renderThreadTesselator();
            BufferBuilder buffer = tessellator.m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            buffer.m_5483_(0.0D, destination.f_83918_, 0.0D).m_7421_(0.0F, 0.0F).m_5752_();
            buffer.m_5483_(destination.f_83917_, destination.f_83918_, 0.0D).m_7421_(1.0F, 0.0F).m_5752_();
            buffer.m_5483_(destination.f_83917_, 0.0D, 0.0D).m_7421_(1.0F, 1.0F).m_5752_();
            buffer.m_5483_(0.0D, 0.0D, 0.0D).m_7421_(0.0F, 1.0F).m_5752_();
            BufferUploader.m_231209_(buffer.m_231175_());
        } finally {
            shader.m_173362_();
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            GlStateManager._depthMask(true); GlStateManager._enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableCull(); RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(savedRed, savedGreen, savedBlue, savedAlpha);
            RenderSystem.setShaderTexture(0, savedTexture0); RenderSystem.setShaderTexture(1, savedTexture1); RenderSystem.setShaderTexture(2, savedTexture2);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            // Leave the destination bound with its full viewport.
            destination.m_83947_(true);
            RenderSystem.viewport(0, 0, destination.f_83917_, destination.f_83918_);
        }
    }

    /**
     * Sets up projection and model-view once for several fullscreen draws.
     * Must be called on the render thread; batches nest and have to be closed
     * in reverse order.
     */
    public static Batch beginBatch() {
        RenderSystem.assertOnRenderThread();
        return new Batch();
    }

    public static void releaseResources() {
        if (quad != null) quad.close();
        quad = null;
    }

    public static final class Batch implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so these capture the enclosing batch
         * and the caller's state before the batch changes anything.
         */
        private final Batch parent = batch;
        private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        private final VertexSorting sorting = RenderSystem.getVertexSorting();
        private final int t0 = RenderSystem.getShaderTexture(0);
        private final int t1 = RenderSystem.getShaderTexture(1);
        private final int t2 = RenderSystem.getShaderTexture(2);
        private final float[] color = RenderSystem.getShaderColor().clone();
        private final PoseStack stack = RenderSystem.getModelViewStack();
        private boolean closed;

        private Batch() {
            stack.m_85836_();
            stack.m_166856_();
            stack.m_252880_(0.0F, 0.0F, -2000.0F);
            RenderSystem.applyModelViewMatrix();
            // Set once for the whole batch; each draw only feeds UNIT_ORTHO into the shader's own
            // uniform.
            RenderSystem.setProjectionMatrix(UNIT_ORTHO, VertexSorting.f_276633_);
            batch = this;
        }

        private void draw(ShaderInstance shader, RenderTarget destination, boolean depth, Runnable afterApply) {
            destination.m_83947_(true);
            if (shader.f_173308_ != null) shader.f_173308_.m_5679_(MODEL_VIEW);
            if (shader.f_173309_ != null) shader.f_173309_.m_5679_(UNIT_ORTHO);
            GlStateManager._colorMask(true, true, true, true);
            if (depth) {
                GlStateManager._enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_ALWAYS);
            } else GlStateManager._disableDepthTest();
            GlStateManager._depthMask(depth);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO);
            shader.m_173363_();
            try {
                if (afterApply != null) afterApply.run();
                // First use creates the static unit quad, binds it and uploads its four vertices;
                // later uses only bind it before drawing.
                if (quad == null) {
                    quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    BufferBuilder b = new BufferBuilder(256);
                    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                    b.m_5483_(0.0D, 1.0D, 0.0D).m_7421_(0.0F, 0.0F).m_5752_();
                    b.m_5483_(1.0D, 1.0D, 0.0D).m_7421_(1.0F, 0.0F).m_5752_();
                    b.m_5483_(1.0D, 0.0D, 0.0D).m_7421_(1.0F, 1.0F).m_5752_();
                    b.m_5483_(0.0D, 0.0D, 0.0D).m_7421_(0.0F, 1.0F).m_5752_();
                    quad.m_85921_(); quad.m_231221_(b.m_231175_());
                } else quad.m_85921_();
                quad.m_166882_();
            } finally {
                // Runs even if afterApply or the upload throws, so the cleanup calls and the
                // shader clear always follow the apply.
                VertexBuffer.m_85931_(); BufferUploader.m_231208_(); shader.m_173362_();
            }
        }

        @Override public void close() {
            // Closing twice is a no-op.
            if (closed) return;
            // Thrown before closed is set, so a batch closed out of order stays open and the
            // current batch is unchanged.
            if (batch != this) throw new IllegalStateException("Fullscreen batch closed out of order");
            closed = true; batch = parent;
            stack.m_85849_(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            GlStateManager._depthMask(true); GlStateManager._enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableCull(); RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderTexture(0, t0); RenderSystem.setShaderTexture(1, t1); RenderSystem.setShaderTexture(2, t2);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        }
    }
}
