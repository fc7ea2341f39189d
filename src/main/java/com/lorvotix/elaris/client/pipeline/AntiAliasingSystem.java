/*
 * Applies post-process antialiasing to the scene target on the render thread, using SMAA when the
 * configured mode asks for it and FXAA otherwise or as a fallback. SMAA runs three fullscreen
 * passes: edge detection into the two-channel edges target, weight calculation into weights using
 * the area and search lookup textures, then a blend into either a swap-chain destination or a
 * SmaaTemporal target. All GPU resources and the failure latch live in static fields shared by the
 * frame hooks. prepareProjection lets SmaaTemporal change the projection before the frame when the
 * mode's sample count is at least two. onConfigChanged and releaseResources tear down history,
 * targets and lookups.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

public final class AntiAliasingSystem {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation AREA =
        new ResourceLocation("elaris", "textures/antialiasing/smaa_area.png");
    private static final ResourceLocation SEARCH =
        new ResourceLocation("elaris", "textures/antialiasing/smaa_search.png");

    private static TextureTarget edges;
    private static TextureTarget weights;
    private static DynamicTexture areaTexture;
    private static DynamicTexture searchTexture;
    /**
     * Latched to true by any SMAA failure so later frames go straight to FXAA; only
     * releaseResources clears it.
     */
    private static boolean smaaUnavailable;
    /**
     * Null until the first SMAA frame computes it, and reset to null by releaseResources so the
     * shader comparison is repeated.
     */
    private static Boolean builtinWeightPass;

    private AntiAliasingSystem() {}

    public static boolean isEnabled() {
        // An enabled ESS turns antialiasing off here whatever the mode.
        return ElarisConfig.isEnabled()
            && !ElarisConfig.CLIENT.essEnabled.get()
            && ElarisConfig.CLIENT.antiAliasingMode.get() != ElarisConfig.AntiAliasingMode.OFF;
    }

    /**
     * Returns true only when a pass wrote its result back into scene; a missing or zero-sized
     * scene, or a missing FXAA shader, returns false and leaves scene untouched.
     */
    public static boolean apply(RenderTarget scene) {
        RenderSystem.assertOnRenderThread();
        if (!isEnabled() || scene == null || scene.f_83917_ < 1 || scene.f_83918_ < 1) {
            return false;
        }
        // A failed SMAA attempt returns false and FXAA still runs in the same frame.
        if (ElarisConfig.CLIENT.antiAliasingMode.get().isSmaa() && !smaaUnavailable) {
            if (applySmaa(scene)) {
                return true;
            }
        }
        return applyFxaa(scene);
    }

    /**
     * Drops the temporal SMAA history and, once SMAA is no longer the active
     * technique, its resolution-specific targets. Runs on the render thread.
     */
    public static void onConfigChanged() {
        // Temporal history is dropped on every config change, but targets are kept while SMAA
        // remains the active, enabled technique.
        Runnable invalidate = () -> {
            SmaaTemporal.release();
            if (!isEnabled() || !ElarisConfig.CLIENT.antiAliasingMode.get().isSmaa()) {
                releaseTargets();
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            invalidate.run();
        } else {
            // Calls from other threads are queued with recordRenderCall, since the GL objects may
            // only be released on the render thread.
            RenderSystem.recordRenderCall(invalidate::run);
        }
    }

    /**
     * Frees every SMAA resource and clears the latch and the cached comparison, so the next frame
     * retries SMAA from scratch.
     */
    public static void releaseResources() {
        RenderSystem.assertOnRenderThread();
        releaseTargets();
        SmaaTemporal.release();
        if (areaTexture != null) areaTexture.close();
        if (searchTexture != null) searchTexture.close();
        areaTexture = null;
        searchTexture = null;
        smaaUnavailable = false;
        builtinWeightPass = null;
    }

    private static boolean applyFxaa(RenderTarget scene) {
        ShaderInstance shader = ShaderManager.getFxaaShader();
        if (shader == null) return false;
        // The scene is sampled with GL_LINEAR for the pass; the saved f_83922_ value is put back,
        // and m_83947_(true) called, on every exit path.
        int originalFilter = scene.f_83922_;
        try {
            scene.m_83936_(GL11.GL_LINEAR);
            // The shader writes into the swap-chain destination, and commit runs only after the
            // draw so the result reaches scene.
            RenderTarget destination = PostProcessSwapChain.begin(scene);
            shader.m_173350_("SceneSampler", scene.m_83975_());
            Uniform texelSize = shader.m_173348_("NativeTexelSize");
            // For values 1920 and 1080 this sets roughly 0.00052 and 0.00093.
            if (texelSize != null) texelSize.m_7971_(1f / scene.f_83917_, 1f / scene.f_83918_);
            FullscreenPass.draw(shader, destination);
            PostProcessSwapChain.commit(scene);
            return true;
        } finally {
            scene.m_83936_(originalFilter);
            scene.m_83947_(true);
        }
    }

    public static Matrix4f prepareProjection(
        Minecraft mc, Camera camera, Matrix4f projection, Matrix4f view) {
        // Modes with fewer than two samples drop any temporal history and leave the projection
        // unchanged.
        if (!isEnabled() || ElarisConfig.CLIENT.antiAliasingMode.get().samples() < 2) {
            SmaaTemporal.release();
            return projection;
        }
        // While SMAA is latched off or a shader is missing, the projection is returned as given
        // and history is not touched.
        if (smaaUnavailable
            || ShaderManager.getSmaaEdgeShader() == null
            || ShaderManager.getSmaaWeightShader() == null
            || ShaderManager.getSmaaBlendShader() == null) return projection;
        RenderTarget scene = mc.m_91385_();
        try {
            // Lookups and targets are created before SmaaTemporal.prepare runs, and at the scene's
            // current size.
            ensureLookups();
            ensureTargets(scene);
            return SmaaTemporal.prepare(mc, camera, projection, view, scene);
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            smaaUnavailable = true;
            releaseTargets();
            SmaaTemporal.release();
            LOGGER.warn("SMAA preparation failed; retaining FXAA", failure);
            return projection;
        } finally {
            scene.m_83947_(true);
        }
    }

    private static boolean applySmaa(RenderTarget scene) {
        ShaderInstance edgeShader = ShaderManager.getSmaaEdgeShader();
        ShaderInstance weightShader = ShaderManager.getSmaaWeightShader();
        ShaderInstance blendShader = ShaderManager.getSmaaBlendShader();
        if (edgeShader == null || weightShader == null || blendShader == null) {
            return false;
        }

        int originalFilter = scene.f_83922_;
        // The scissor state is recorded so the finally block restores it exactly, while the passes
        // below run with scissoring off and cover the whole target.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            ensureLookups();
            ensureTargets(scene);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            scene.m_83936_(GL11.GL_LINEAR);

            // Edges are cleared every frame; weights are cleared only when the weight shaders
            // differ from the bundled ones.
            edges.m_83954_(Minecraft.f_91002_);
            if (builtinWeightPass == null) builtinWeightPass = builtinWeightPass();
            if (!builtinWeightPass) weights.m_83954_(Minecraft.f_91002_);

            edgeShader.m_173350_("SceneSampler", scene.m_83975_());
            metrics(edgeShader, scene);
            FullscreenPass.draw(edgeShader, edges);

            weightShader.m_173350_("EdgeSampler", edges.m_83975_());
            weightShader.m_173350_("AreaSampler", areaTexture.m_117963_());
            weightShader.m_173350_("SearchSampler", searchTexture.m_117963_());
            metrics(weightShader, scene);
            SmaaTemporal.subsamples(weightShader);
            FullscreenPass.draw(weightShader, weights);

            // With temporal history prepared, the blend goes to SmaaTemporal's target and is
            // resolved; otherwise it goes through the swap chain and is committed.
            boolean temporal = SmaaTemporal.prepared();
            RenderTarget destination = temporal
                ? SmaaTemporal.currentTarget(scene) : PostProcessSwapChain.begin(scene);
            blendShader.m_173350_("SceneSampler", scene.m_83975_());
            blendShader.m_173350_("WeightSampler", weights.m_83975_());
            // Until an opaque texture is ready the scene texture is bound in its place, and
            // HasOpaque is set to 0 to match.
            blendShader.m_173350_(
                "OpaqueSampler", SmaaTemporal.opaqueReady()
                    ? SmaaTemporal.opaqueTexture() : scene.m_83975_());
            Uniform reactive = blendShader.m_173348_("TemporalReactive");
            if (reactive != null) reactive.m_142617_(temporal ? 1 : 0);
            Uniform opaqueUniform = blendShader.m_173348_("HasOpaque");
            if (opaqueUniform != null) {
                opaqueUniform.m_142617_(SmaaTemporal.opaqueReady() ? 1 : 0);
            }
            metrics(blendShader, scene);
            FullscreenPass.draw(blendShader, destination);
            if (temporal) {
                SmaaTemporal.resolve(scene);
            } else {
                PostProcessSwapChain.commit(scene);
            }
            return true;
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn(
                "SMAA resources are unavailable; using FXAA until resources reload", failure);
            smaaUnavailable = true;
            releaseTargets();
            SmaaTemporal.release();
            return false;
        } finally {
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
            scene.m_83936_(originalFilter);
            scene.m_83947_(true);
        }
    }

    /**
     * SmaaMetrics packs reciprocal then whole dimensions, e.g. (1/1280, 1/720, 1280, 720) for
     * values 1280 and 720.
     */
    private static void metrics(ShaderInstance shader, RenderTarget scene) {
        Uniform uniform = shader.m_173348_("SmaaMetrics");
        if (uniform != null) {
            uniform.m_5805_(
                1f / scene.f_83917_,
                1f / scene.f_83918_,
                scene.f_83917_,
                scene.f_83918_);
        }
    }

    /**
     * When the scene's f_83915_ or f_83916_ changes, say from 1280x720 to 1920x1080, edges is
     * destroyed and rebuilt as an RG8 EffectTarget, while weights is reallocated in place with
     * m_83941_ and its GL_LINEAR filter set again.
     */
    private static void ensureTargets(RenderTarget scene) {
        if (edges != null
            && (edges.f_83915_ != scene.f_83915_ || edges.f_83916_ != scene.f_83916_)) {
            edges.m_83930_();
            edges = null;
        }
        if (edges == null) {
            edges = new EffectTarget(scene.f_83915_, scene.f_83916_, GL30.GL_RG8, GL30.GL_RG);
            edges.m_83931_(0f, 0f, 0f, 0f);
            edges.m_83936_(GL11.GL_LINEAR);
        }
        if (weights == null) {
            weights = new TextureTarget(
                scene.f_83915_, scene.f_83916_, false, Minecraft.f_91002_);
            weights.m_83931_(0f, 0f, 0f, 0f);
            weights.m_83936_(GL11.GL_LINEAR);
        } else if (weights.f_83915_ != scene.f_83915_
            || weights.f_83916_ != scene.f_83916_) {
            weights.m_83941_(scene.f_83915_, scene.f_83916_, Minecraft.f_91002_);
            weights.m_83936_(GL11.GL_LINEAR);
        }
    }

    /**
     * Each lookup is loaded at most once; if the area load succeeds and the search load throws,
     * the area texture stays loaded and the IOException reaches the caller.
     */
    private static void ensureLookups() throws IOException {
        if (areaTexture == null) areaTexture = loadLookup(AREA, 160, 560);
        if (searchTexture == null) searchTexture = loadLookup(SEARCH, 64, 16);
    }

    /**
     * True only when the active SMAA weight shaders are byte-identical to the bundled
     * ones; in that case the weight target is not cleared before the weight pass.
     */
    private static boolean builtinWeightPass() throws IOException {
        // Returns false at the first file whose active bytes differ or whose bundled copy is
        // absent from the class path; a missing active resource throws instead.
        for (String path : new String[] {
            "shaders/core/aa_smaa_weights.fsh",
            "shaders/core/aa_smaa_weights.vsh",
            "shaders/include/smaa.glsl"
        }) {
            try (InputStream active = Minecraft.m_91087_()
                    .m_91098_()
                    .m_215595_(new ResourceLocation("elaris", path));
                    InputStream builtin = AntiAliasingSystem.class.getResourceAsStream(
                        "/assets/elaris/" + path)) {
                if (builtin == null
                    || !Arrays.equals(active.readAllBytes(), builtin.readAllBytes())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects any image whose size is not the expected one, for example 160x560 for the area
     * texture, closing it and throwing IOException.
     */
    private static DynamicTexture loadLookup(
        ResourceLocation resource, int width, int height) throws IOException {
        NativeImage image;
        try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(resource)) {
            image = NativeImage.m_85058_(stream);
        }
        if (image.m_84982_() != width || image.m_85084_() != height) {
            image.close();
            throw new IOException("Incorrect SMAA lookup dimensions: " + resource);
        }
        // Texture unit zero and its 2D binding are saved because creating and binding the
        // DynamicTexture changes them; both are restored in the finally block.
        int savedActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int savedTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // The upload happens on texture unit zero; its previous binding is restored below.
            DynamicTexture texture = new DynamicTexture(image);
            // The new texture is bound so the linear filtering and clamp-to-edge parameters apply
            // to it.
            texture.m_117966_();
            GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
            GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);
            GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);
            return texture;
        } catch (RuntimeException failure) {
            image.close();
            throw failure;
        } finally {
            GlStateManager._bindTexture(savedTexture);
            RenderSystem.activeTexture(savedActiveTexture);
        }
    }

    /**
     * Calling this again does nothing, because both fields are null afterwards.
     */
    private static void releaseTargets() {
        if (edges != null) edges.m_83930_();
        if (weights != null) weights.m_83930_();
        edges = null;
        weights = null;
    }
}
