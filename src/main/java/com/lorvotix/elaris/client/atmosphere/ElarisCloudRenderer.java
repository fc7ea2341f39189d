package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.TextureUploadState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The Elaris cloud layer, drawn where the game draws its clouds (after the level, over the sky
 * alone): one flat layer at cloud height whose cover comes from a tiling noise texture. The
 * texture is its GPU resource, made on the first draw and freed by releaseResources.
 */
public final class ElarisCloudRenderer {
    private static final ElarisCloudRenderer INSTANCE = new ElarisCloudRenderer();
    private static final int NOISE_SIZE = 256;

    private int noise;

    private ElarisCloudRenderer() {}

    public static ElarisCloudRenderer get() {
        return INSTANCE;
    }

    /**
     * Draws the clouds into the main target while the cloud setting and the master switch are on in
     * a level with a sky. view is the camera's rotation. Returns false when the game's clouds
     * should be drawn instead; with the setting off the texture is freed.
     */
    public boolean render(Matrix4f view, Matrix4f projection, float partialTick, double cameraX, double cameraY, double cameraZ) {
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.cloudsEnabled)) {
            releaseResources();
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        ShaderInstance shader = ShaderManager.getCloudShader();
        if (shader == null || !level.m_6042_().f_223549_()) {
            return false;
        }
        if (noise == 0) {
            noise = createNoise();
        }
        Vec3 sun = CelestiaFrameCache.celestial(level, partialTick).sunDirection();
        shader.m_173350_("CloudSampler", noise);
        ScreenEffectUniforms.matrix(shader, "InverseProjection", new Matrix4f(projection).invert());
        ScreenEffectUniforms.matrix(shader, "InverseView", new Matrix4f(view).invert());
        shader.m_173348_("CameraPosition").m_5889_((float) cameraX, (float) cameraY, (float) cameraZ);
        shader.m_173348_("SunDirection").m_5889_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_);
        ScreenEffectUniforms.scalar(shader, "Rain", level.m_46722_(partialTick));
        // One tile a day, so the layer lines up again when the time of day wraps.
        ScreenEffectUniforms.scalar(shader, "CloudOffset", level.m_46942_(partialTick));
        // Over the far plane alone (the shader writes depth 1), blended premultiplied.
        FullscreenPass.draw(shader, minecraft.m_91385_(), false, () -> {
            GlStateManager._enableDepthTest();
            GlStateManager._depthFunc(GL11.GL_LEQUAL);
            GlStateManager._enableBlend();
            GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        });
        RenderSystem.disableBlend();
        return true;
    }

    /** The cloud noise texture, 0 while released. */
    public int textureId() {
        return noise;
    }

    /** Frees the noise texture. Safe to repeat. */
    public void releaseResources() {
        if (noise != 0) {
            GL11.glDeleteTextures(noise);
            noise = 0;
        }
    }

    /** Two octaves of smooth value noise that tile, as a repeating single-channel texture. */
    private static int createNoise() {
        Random random = new Random(1L);
        float[][] octaves = {new float[16 * 16], new float[64 * 64]};
        for (float[] lattice : octaves) {
            for (int i = 0; i < lattice.length; i++) {
                lattice[i] = random.nextFloat();
            }
        }
        ByteBuffer pixels = BufferUtils.createByteBuffer(NOISE_SIZE * NOISE_SIZE);
        for (int y = 0; y < NOISE_SIZE; y++) {
            for (int x = 0; x < NOISE_SIZE; x++) {
                float value = lattice(octaves[0], 16, x, y) * 0.7F + lattice(octaves[1], 64, x, y) * 0.3F;
                pixels.put((byte) Math.round(value * 255.0F));
            }
        }
        pixels.flip();
        int texture = GL11.glGenTextures();
        try (TextureUploadState state = new TextureUploadState()) {
            state.bind(texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, NOISE_SIZE, NOISE_SIZE, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        }
        return texture;
    }

    /** The lattice of size cells a side, smoothly interpolated at texel (x, y), wrapping. */
    private static float lattice(float[] lattice, int cells, int x, int y) {
        float fx = (float) x * cells / NOISE_SIZE;
        float fy = (float) y * cells / NOISE_SIZE;
        int x0 = (int) fx;
        int y0 = (int) fy;
        float tx = smooth(fx - x0);
        float ty = smooth(fy - y0);
        int x1 = (x0 + 1) % cells;
        int y1 = (y0 + 1) % cells;
        float top = lattice[y0 * cells + x0] + (lattice[y0 * cells + x1] - lattice[y0 * cells + x0]) * tx;
        float bottom = lattice[y1 * cells + x0] + (lattice[y1 * cells + x1] - lattice[y1 * cells + x0]) * tx;
        return top + (bottom - top) * ty;
    }

    private static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }
}
