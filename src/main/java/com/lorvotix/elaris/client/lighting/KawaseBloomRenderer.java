package com.lorvotix.elaris.client.lighting;

import com.lorvotix.elaris.client.pipeline.EffectQualityFallback;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.PostProcessSwapChain;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.ShaderQueryCache;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;

/**
 * Bloom from bright light sources through a Kawase down- and up-sampling chain: the bright part
 * of the scene around the sources KawaseSourceRegistry holds nearest the camera, and of the sky, is
 * halved level by level (kawase_down), then grown back level by level, each added to the level
 * below it (kawase_up), and the result is added to the scene.
 */
public final class KawaseBloomRenderer {
    private static final float THRESHOLD = 0.75F;
    private static final float STRENGTH = 1.5F;
    private static final int MAX_SOURCES = 32;
    /** How far round a source's centre, in blocks, its bright light glows. */
    private static final float SOURCE_RADIUS = 1.5F;
    /** down[i] and up[i] are 1/2^(i+1) of the scene size; up[last] is never used. */
    private static EffectTarget[] down;
    private static EffectTarget[] up;
    private static int width;
    private static int height;

    private KawaseBloomRenderer() {}

    /**
     * Adds the bloom to scene, drawn with projection and view (relative to camera, the camera's
     * world position); does nothing while a bloom program is not loaded.
     */
    public static void apply(RenderTarget scene, Matrix4f projection, Matrix4f view, Vec3 camera) {
        ShaderInstance downShader = ShaderManager.get("kawase_down");
        ShaderInstance upShader = ShaderManager.get("kawase_up");
        if (downShader == null || upShader == null || EffectQualityFallback.disabled(EffectQualityFallback.Feature.BLOOM)) return;
        try {
            ensureTargets(scene.f_83915_, scene.f_83916_, levels());
        } catch (RuntimeException failure) {
            releaseResources();
            EffectQualityFallback.lower(EffectQualityFallback.Feature.BLOOM, ElarisConfig.EffectQuality.MINIMUM, failure.toString());
            return;
        }
        // The half-texel taps rely on linear filtering of the scene for the first step.
        int sceneFilter = scene.f_83922_;
        if (sceneFilter != GL30.GL_LINEAR) scene.m_83936_(GL30.GL_LINEAR);
        try {
            ScreenEffectUniforms.scalar(downShader, "Threshold", THRESHOLD);
            bindSources(downShader, scene, projection, view, camera);
            for (int i = 0; i < down.length; i++) {
                downShader.m_173350_("SceneSampler", i == 0 ? scene.m_83975_() : down[i - 1].m_83975_());
                ScreenEffectUniforms.integer(downShader, "BrightPass", i == 0 ? 1 : 0);
                FullscreenPass.draw(downShader, down[i]);
            }
            ScreenEffectUniforms.scalar(upShader, "Intensity", 1.0F);
            EffectTarget smaller = down[down.length - 1];
            for (int i = down.length - 2; i >= 0; i--) {
                upShader.m_173350_("SceneSampler", smaller.m_83975_());
                upShader.m_173350_("BaseSampler", down[i].m_83975_());
                FullscreenPass.draw(upShader, up[i]);
                smaller = up[i];
            }
            // Every level added its light, so the sum is scaled back by the level count.
            upShader.m_173350_("SceneSampler", smaller.m_83975_());
            upShader.m_173350_("BaseSampler", scene.m_83975_());
            ScreenEffectUniforms.scalar(upShader, "Intensity", STRENGTH / down.length);
            FullscreenPass.draw(upShader, PostProcessSwapChain.begin(scene));
            PostProcessSwapChain.commit(scene);
        } finally {
            if (scene.f_83922_ != sceneFilter) scene.m_83936_(sceneFilter);
        }
    }

    /**
     * Hands the bright pass the sources nearest the camera, each as its centre on screen (uv) and
     * its radius there (a share of the screen's height), with the scene's depth, where the sky lies.
     */
    private static void bindSources(ShaderInstance shader, RenderTarget scene, Matrix4f projection, Matrix4f view, Vec3 camera) {
        Matrix4f viewProjection = new Matrix4f(projection).mul(view);
        float[] sources = new float[MAX_SOURCES * 4];
        int count = 0;
        for (BlockPos source : KawaseSourceRegistry.get().nearest(camera, 256.0, MAX_SOURCES)) {
            Vector4f clip = viewProjection.transform(new Vector4f((float) (source.m_123341_() + 0.5 - camera.f_82479_),
                    (float) (source.m_123342_() + 0.5 - camera.f_82480_), (float) (source.m_123343_() + 0.5 - camera.f_82481_), 1.0F));
            if (clip.w <= 0.05F) continue;
            sources[count * 4] = clip.x / clip.w * 0.5F + 0.5F;
            sources[count * 4 + 1] = clip.y / clip.w * 0.5F + 0.5F;
            sources[count * 4 + 2] = SOURCE_RADIUS * projection.m11() / clip.w * 0.5F;
            count++;
        }
        GL41.glProgramUniform4fv(shader.m_108943_(), ShaderQueryCache.uniform(shader, "Sources"), sources);
        ScreenEffectUniforms.integer(shader, "SourceCount", count);
        ScreenEffectUniforms.scalar(shader, "Aspect", (float) scene.f_83915_ / scene.f_83916_);
        shader.m_173350_("DepthSampler", scene.m_83980_());
    }

    /** 3, 4 or 5 levels for MINIMUM, MEDIUM and HIGH bloom quality. */
    private static int levels() {
        ElarisConfig.EffectQuality quality = EffectQualityFallback.effective(EffectQualityFallback.Feature.BLOOM,
                ElarisConfig.CLIENT.bloomQuality.get());
        return 3 + quality.ordinal();
    }

    private static void ensureTargets(int sceneWidth, int sceneHeight, int levels) {
        // The smallest level keeps at least 2x2 pixels.
        while (levels > 1 && (sceneWidth >> levels < 2 || sceneHeight >> levels < 2)) levels--;
        if (down != null && down.length == levels && width == sceneWidth && height == sceneHeight) return;
        releaseResources();
        down = new EffectTarget[levels];
        up = new EffectTarget[levels];
        width = sceneWidth;
        height = sceneHeight;
        for (int i = 0; i < levels; i++) {
            int w = Math.max(1, sceneWidth >> (i + 1));
            int h = Math.max(1, sceneHeight >> (i + 1));
            down[i] = linear(new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA));
            if (i < levels - 1) up[i] = linear(new EffectTarget(w, h, GL30.GL_RGBA16F, GL30.GL_RGBA));
        }
    }

    private static EffectTarget linear(EffectTarget target) {
        target.m_83936_(GL30.GL_LINEAR);
        return target;
    }

    /**
     * Releases the bloom chain's targets, which the next bloom pass recreates at the current
     * settings. Safe to call repeatedly and with nothing allocated.
     */
    public static void releaseResources() {
        for (EffectTarget[] chain : new EffectTarget[][]{down, up}) {
            if (chain == null) continue;
            for (EffectTarget target : chain) if (target != null) target.m_83930_();
        }
        down = null;
        up = null;
        width = 0;
        height = 0;
    }
}
