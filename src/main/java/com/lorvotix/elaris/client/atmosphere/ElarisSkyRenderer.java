package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.EffectQualitySettings;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.TextureUploadState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * The Elaris sky. Besides drawing the sky it bakes a cube map of it, which screen-space and water
 * reflections sample where their rays leave the screen.
 *
 * <p>The sky's radiance is baked by the sky-bake program into a latitude-longitude image, from the
 * atmosphere LUTs at HIGH quality and the plain model below it, for the sun of CelestialPath. The
 * sky program then fills the six 1024x1024 faces of the cube map from that image, and draws the sky
 * on screen from it with the sun and the moon. The bake is redone when the sun, the rain, the
 * camera's height or the quality moved on from the baked ones, or a setting changed.
 */
public final class ElarisSkyRenderer {
    private static final int CUBE_SIZE = 1024;

    private static EffectTarget radiance;
    private static EffectTarget face;
    private static int cube;
    private static boolean stale = true;
    private static Vec3 bakedSun;
    private static float bakedRain;
    private static float bakedHeight;
    private static ElarisConfig.EffectQuality bakedQuality;

    private ElarisSkyRenderer() {}

    /**
     * Draws the sky into the main target where the game draws its own (LevelRenderer.renderSky),
     * while the sky setting and the master switch are on in a level with a sky. view is the
     * camera's rotation. Returns false when the game's sky should be drawn instead; with the
     * setting off the sky's resources are freed.
     */
    public static boolean render(Matrix4f view, Matrix4f projection, float partialTick, Camera camera) {
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEnabled)) {
            releaseResources();
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        ShaderInstance bake = ShaderManager.getSkyBakeQualityShader();
        ShaderInstance sky = ShaderManager.getSkyShader();
        if (bake == null || sky == null || !level.m_6042_().f_223549_()) {
            return false;
        }
        Vec3 sun = CelestiaFrameCache.celestial(level, partialTick).sunDirection();
        float rain = level.m_46722_(partialTick);
        float height = (float) camera.m_90583_().f_82480_;
        AtmosphereLuts.ensure();
        ElarisConfig.EffectQuality quality = AtmosphereLuts.quality();
        sky.m_173348_("SunDirection").m_5889_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_);
        ScreenEffectUniforms.scalar(sky, "AtmosphereRain", rain);
        // The sun moves a tenth of a degree in about eight ticks.
        if (stale || cube == 0 || sun.m_82526_(bakedSun) < 0.999998
                || Math.abs(rain - bakedRain) > 0.01F || Math.abs(height - bakedHeight) > 4.0F || quality != bakedQuality) {
            bake(bake, sky, sun, rain, height);
            stale = false;
            bakedSun = sun;
            bakedRain = rain;
            bakedHeight = height;
            bakedQuality = quality;
        }
        sky.m_173350_("SkySampler", radiance.m_83975_());
        ScreenEffectUniforms.matrix(sky, "InverseProjection", new Matrix4f(projection).invert());
        ScreenEffectUniforms.matrix(sky, "InverseView", new Matrix4f(view).invert());
        ScreenEffectUniforms.integer(sky, "CubeFace", -1);
        FullscreenPass.draw(sky, minecraft.m_91385_());
        return true;
    }

    /** Bakes the sky's radiance for the sun, then fills the cube map's faces from it. */
    private static void bake(ShaderInstance bake, ShaderInstance sky, Vec3 sun, float rain, float height) {
        if (radiance == null) {
            radiance = new EffectTarget(512, 256, GL30.GL_RGBA16F, GL11.GL_RGBA);
            radiance.m_83936_(GL11.GL_LINEAR);
            try (TextureUploadState state = new TextureUploadState()) {
                // The azimuth wraps around.
                state.bind(radiance.m_83975_());
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            }
            face = new EffectTarget(CUBE_SIZE, CUBE_SIZE, GL11.GL_RGBA8, GL11.GL_RGBA);
        }
        if (cube == 0) {
            cube = GL11.glGenTextures();
            GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, cube);
            for (int side = 0; side < 6; side++) {
                GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X + side, 0, GL11.GL_RGBA8, CUBE_SIZE, CUBE_SIZE, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
            }
            GL11.glTexParameteri(GL13.GL_TEXTURE_CUBE_MAP, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL13.GL_TEXTURE_CUBE_MAP, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL13.GL_TEXTURE_CUBE_MAP, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL13.GL_TEXTURE_CUBE_MAP, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL13.GL_TEXTURE_CUBE_MAP, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        }
        AtmosphereLuts.configure(bake, height, rain, face.m_83975_());
        bake.m_173348_("SunDirection").m_5889_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_);
        ScreenEffectUniforms.integer(bake, "VolumetricSteps", EffectQualitySettings.volumetricSteps());
        FullscreenPass.draw(bake, radiance);

        sky.m_173350_("SkySampler", radiance.m_83975_());
        for (int side = 0; side < 6; side++) {
            ScreenEffectUniforms.integer(sky, "CubeFace", side);
            FullscreenPass.draw(sky, face);
            // The face target is still bound for reading.
            GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, cube);
            GL11.glCopyTexSubImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X + side, 0, 0, 0, 0, 0, CUBE_SIZE, CUBE_SIZE);
        }
        GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, 0);
    }

    /** The GL_TEXTURE_CUBE_MAP id of the baked sky, or 0 when there is none. */
    public static int getReflectionCacheTextureId() {
        return cube;
    }

    /** Called when a sky, atmosphere or cloud setting changes; the baked sky no longer matches. */
    public static void onConfigChanged() {
        stale = true;
    }

    /** Frees the baked sky: the radiance image, the face target and the cube map. Safe to repeat. */
    public static void releaseResources() {
        if (radiance != null) {
            radiance.m_83930_();
            face.m_83930_();
            radiance = null;
            face = null;
        }
        if (cube != 0) {
            GL11.glDeleteTextures(cube);
            cube = 0;
        }
    }
}
