package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.TilingNoise;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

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
            noise = TilingNoise.texture(new Random(1L), NOISE_SIZE, new int[]{16, 64}, new float[]{0.7F, 0.3F});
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
}
