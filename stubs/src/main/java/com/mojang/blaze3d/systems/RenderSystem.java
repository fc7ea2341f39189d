/** Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem: only the members Elaris uses. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Render-thread bookkeeping, the shader-facing state the game keeps here (matrices, shader colour,
 * fog, shader textures, lights) and thin wrappers over GlStateManager. Nothing here touches GL
 * before a caller does.
 */
public final class RenderSystem {
    private static final Queue<RenderCall> RECORDED = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;
    private static Tesselator tesselator;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Vector3f[] SHADER_LIGHTS = {new Vector3f(), new Vector3f()};

    private RenderSystem() {}

    /** Makes the calling thread the render thread. The stand-in client calls this once, with its GL context current. */
    public static void initRenderThread() {
        if (renderThread != null && renderThread != Thread.currentThread()) {
            throw new IllegalStateException("Render thread already set to " + renderThread.getName());
        }
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return renderThread != null && Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    /** Also passes before the render thread is set (start-up). */
    public static void assertOnRenderThreadOrInit() {
        if (renderThread != null && !isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    /** Queues the call; it runs in the next replayQueue, also when recorded on the render thread. */
    public static void recordRenderCall(RenderCall call) {
        RECORDED.add(call);
    }

    /**
     * Runs the calls queued so far, in order. The stand-in client calls this once per frame on the
     * render thread. Calls recorded while it runs wait for the next replay.
     */
    public static void replayQueue() {
        assertOnRenderThread();
        for (int pending = RECORDED.size(); pending > 0; pending--) {
            RenderCall call = RECORDED.poll();
            if (call == null) break;
            call.execute();
        }
    }

    public static Tesselator renderThreadTesselator() {
        assertOnRenderThread();
        if (tesselator == null) tesselator = new Tesselator(1536);
        return tesselator;
    }

    public static void activeTexture(int texture) {
        assertOnRenderThread();
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        assertOnRenderThread();
        GlStateManager._bindTexture(texture);
    }

    public static void viewport(int x, int y, int width, int height) {
        assertOnRenderThread();
        GlStateManager._viewport(x, y, width, height);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        assertOnRenderThread();
        GlStateManager._colorMask(red, green, blue, alpha);
    }

    public static void depthMask(boolean mask) {
        assertOnRenderThread();
        GlStateManager._depthMask(mask);
    }

    public static void depthFunc(int func) {
        assertOnRenderThread();
        GlStateManager._depthFunc(func);
    }

    public static void enableDepthTest() {
        assertOnRenderThread();
        GlStateManager._enableDepthTest();
    }

    public static void enableBlend() {
        assertOnRenderThread();
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        assertOnRenderThread();
        GlStateManager._disableBlend();
    }

    public static void defaultBlendFunc() {
        assertOnRenderThread();
        GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void enableCull() {
        assertOnRenderThread();
        GlStateManager._enableCull();
    }

    public static void disableCull() {
        assertOnRenderThread();
        GlStateManager._disableCull();
    }

    /** Stores a copy; matrices returned earlier are left unchanged. */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Copies the model-view stack's top pose into the model-view matrix. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK.m_85850_().m_252922_());
    }

    /** The camera rotation undone: view-space directions to world axes (the shaders' IViewRotMat). */
    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        INVERSE_VIEW_ROTATION.set(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return INVERSE_VIEW_ROTATION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    /** Records the texture id for a shader slot (0..11); shaders read it through their own samplers. */
    public static void setShaderTexture(int slot, int texture) {
        if (slot >= 0 && slot < SHADER_TEXTURES.length) SHADER_TEXTURES[slot] = texture;
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < SHADER_TEXTURES.length ? SHADER_TEXTURES[slot] : 0;
    }

    /** Set by Lighting. */
    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        SHADER_LIGHTS[0].set(light0);
        SHADER_LIGHTS[1].set(light1);
    }

    /** Writes the light directions into the shader's Light0_Direction/Light1_Direction uniforms, where it has them. */
    public static void setupShaderLights(ShaderInstance shader) {
        Uniform light0 = shader.m_173348_("Light0_Direction");
        if (light0 != null) light0.m_5889_(SHADER_LIGHTS[0].x, SHADER_LIGHTS[0].y, SHADER_LIGHTS[0].z);
        Uniform light1 = shader.m_173348_("Light1_Direction");
        if (light1 != null) light1.m_5889_(SHADER_LIGHTS[1].x, SHADER_LIGHTS[1].y, SHADER_LIGHTS[1].z);
    }
}
