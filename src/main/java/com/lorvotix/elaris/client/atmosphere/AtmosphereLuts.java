/*
 * Resolves the atmosphere quality level and, only at HIGH, builds and caches two lookup textures
 * with two fullscreen passes of the LUT shader. quality() asks EffectQualityFallback for the
 * effective level and steps it down when required shaders are missing. ensure() builds the
 * textures lazily and frees them whenever quality is below HIGH. configure() sets uniforms and
 * binds the cached textures, or a caller-given fallback texture. The two static targets are shared
 * by all methods, so ensure() must run before configure() for real LUTs to be bound.
 */
package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.client.pipeline.EffectQualityFallback;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ScreenEffectUniforms;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.config.ElarisConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL30;

public final class AtmosphereLuts {
    private static EffectTarget transmittance;
    private static EffectTarget multiple;
    private static final EffectQualityFallback.Feature FEATURE =
            EffectQualityFallback.Feature.ATMOSPHERE;

    private AtmosphereLuts() {
    }

    /**
     * Any level above MINIMUM needs the sky-bake, fog and combined quality shaders. If one is
     * null, the fallback is lowered from q and quality() recurses to re-read the effective level,
     * repeating until MINIMUM or all three shaders exist.
     */
    public static ElarisConfig.EffectQuality quality() {
        ElarisConfig.EffectQuality q = EffectQualityFallback.effective(FEATURE,
                ElarisConfig.CLIENT.atmosphereQuality.get());
        if (q != ElarisConfig.EffectQuality.MINIMUM
                && (ShaderManager.getSkyBakeQualityShader() == null
                || ShaderManager.getFogQualityShader() == null
                || ShaderManager.getCombinedQualityShader() == null)) {
            EffectQualityFallback.lower(FEATURE, q, "atmosphere quality shader missing/compilation failed");
            return quality();
        }
        return q;
    }

    public static void ensure() {
        // Anything below HIGH frees the textures, so they only ever exist at HIGH quality.
        if (quality() != ElarisConfig.EffectQuality.HIGH) {
            release(); return;
        }
        // Both targets already built means the cached LUTs are reused; they are rebuilt only after
        // release().
        if (transmittance != null && multiple != null) {
            return; }
        ShaderInstance shader = ShaderManager.getAtmosphereLutShader();
        // A missing LUT shader lowers the feature from HIGH, so the next quality() call returns a
        // lower level and this path is not retried.
        if (shader == null) {
            EffectQualityFallback.lower(FEATURE, ElarisConfig.EffectQuality.HIGH,
                    "LUT shader missing/compilation failed"); return;
        }

        // Scissor and sRGB-write state are saved and turned off so the passes fill the whole
        // targets without sRGB conversion; the finally block turns them back on only if they were
        // on.
        boolean scissor = GL30.glIsEnabled(GL30.GL_SCISSOR_TEST);
        boolean srgb = GL30.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        if (scissor) {
            GL30.glDisable(GL30.GL_SCISSOR_TEST); }
        if (srgb) {
            GL30.glDisable(GL30.GL_FRAMEBUFFER_SRGB); }
        try {
            // Transmittance is 256x64 and multiple scattering is 32x32, both half-float RGBA.
            transmittance = new EffectTarget(256, 64, GL30.GL_RGBA16F, GL30.GL_RGBA);
            multiple = new EffectTarget(32, 32, GL30.GL_RGBA16F, GL30.GL_RGBA);
            shader.m_173350_("TransmittanceLut", multiple.m_83975_());
            ScreenEffectUniforms.integer(shader, "LutPass", 0);
            FullscreenPass.draw(shader, transmittance);
            transmittance.m_83936_(GL30.GL_LINEAR);

            // Second pass: build the multiple-scattering LUT from the
            // transmittance LUT rendered by the first pass.
            shader.m_173350_("TransmittanceLut", transmittance.m_83975_());
            ScreenEffectUniforms.integer(shader, "LutPass", 1);
            FullscreenPass.draw(shader, multiple);
            multiple.m_83936_(GL30.GL_LINEAR);
        } catch (RuntimeException failure) {
            release();
            EffectQualityFallback.lower(FEATURE, ElarisConfig.EffectQuality.HIGH,
                    failure.toString());
            return;
        } finally {
            if (scissor) {
                GL30.glEnable(GL30.GL_SCISSOR_TEST); }
            if (srgb) {
                GL30.glEnable(GL30.GL_FRAMEBUFFER_SRGB); }
            // Runs whether the passes succeed or fail, handing the main render target back via
            // m_83947_(true) after drawing into the LUT targets.
            Minecraft.m_91087_().m_91385_().m_83947_(true);
        }
    }

    /**
     * AtmosphereQuality is the enum ordinal. Each LUT sampler falls back to fallbackTexture when
     * its target is null, as it always is below HIGH.
     */
    public static void configure(ShaderInstance shader, float height, float rain, int fallbackTexture) {
        ScreenEffectUniforms.integer(shader, "AtmosphereQuality", quality().ordinal());
        ScreenEffectUniforms.scalar(shader, "AtmosphereHeight", height);
        ScreenEffectUniforms.scalar(shader, "AtmosphereRain", rain);
        shader.m_173350_("TransmittanceLut", transmittance != null ? transmittance.m_83975_() : fallbackTexture);
        shader.m_173350_("MultipleScatteringLut", multiple != null ? multiple.m_83975_() : fallbackTexture);
    }

    public static void release() {
        if (transmittance != null) {
            transmittance.m_83930_(); }
        if (multiple != null) {
            multiple.m_83930_(); }
        // Nulling both fields makes the next ensure() at HIGH rebuild the LUTs.
        multiple = null; transmittance = null;
    }
}
