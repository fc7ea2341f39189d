/*
 * Drives a jittered temporal resolve that upsamples the world image into a display target while
 * keeping a ping-pong history. Each frame, prepareProjection offsets the projection by a Halton
 * subpixel jitter and builds matrices that map the current frame to the previous one.
 * captureOpaque may then snapshot the opaque colour. Then either resolve or the SDK path
 * (sdkFrame, configureSdkInput, completeSdkFrame) consumes that shared state. The prepared flag
 * records that prepareProjection has run since the last completed frame, and valid records whether
 * the history holds a usable previous frame. invalidate clears that validity, and GL targets are
 * rebuilt lazily when sizes or shaders change.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.atmosphere.AtmosphereUpsample;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.MrtTarget;
import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.client.vulkan.VulkanFrameData;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class TemporalUpscaler {
    /**
     * Two history targets used in turn: readIndex picks the one read as last frame, and the other
     * receives this frame's history output before the index flips.
     */
    private static final TextureTarget[] history = new TextureTarget[2];
    /**
     * Quarter-resolution half-float target written by the motion pass, reallocated whenever the
     * source size changes.
     */
    private static TextureTarget motion;
    /**
     * Copy of the source colour taken by captureOpaque; opaqueReady marks it as belonging to the
     * current frame and is cleared by every prepareProjection.
     */
    private static TextureTarget opaque;
    private static boolean opaqueReady;
    private static boolean valid;
    private static boolean prepared;
    private static int readIndex;
    private static int sampleIndex;
    /**
     * Last seen world object, compared by identity so that a world change discards history.
     */
    private static Object level;
    private static long previousTime;
    private static float frameDelta;
    private static float jitterX;
    private static float jitterY;
    private static Vec3 previousPosition;
    private static Vec3 position;
    /**
     * Previous-frame matrices are copied from projection and view only when a resolve or an SDK
     * frame completes, so they describe the last frame that finished.
     */
    private static final Matrix4f previousProjection = new Matrix4f();
    private static final Matrix4f previousView = new Matrix4f();
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f view = new Matrix4f();
    /**
     * Maps current clip space to previous clip space with the camera movement folded in;
     * toPreviousSky is the same transform without that translation.
     */
    private static final Matrix4f toPrevious = new Matrix4f();
    private static final Matrix4f toPreviousSky = new Matrix4f();
    private static ShaderInstance attachmentShader;
    /**
     * Output locations of the resolve shader's two outputs; available() accepts only the pair 0
     * and 1, in either order.
     */
    private static int displayLocation;
    private static int historyLocation;
    /**
     * Set when building or drawing the resolve target throws; it keeps available() false until the
     * shader instance changes or resources are released.
     */
    private static boolean targetUnavailable;
    private static long frameNumber;
    private static boolean lastResolveWasSdk;
    /**
     * Cache of two-output framebuffers keyed by destination and history texture ids; the key
     * layout is shown in resolve.
     */
    private static final Map<Long, MrtTarget> resolveTargets = new HashMap<>();

    private TemporalUpscaler() {
    }

    public static boolean isPrepared() { return prepared; }
    public static boolean sdkHistoryValid() { return valid; }

    public static float sdkJitterX() { return jitterX; }
    public static float sdkJitterY() { return jitterY; }
    public static void sdkPreviousTransform(Matrix4f destination) { destination.set(toPrevious); }

    public static VulkanFrameData sdkFrame(RenderTarget source, RenderTarget destination) {
        // Recovers the clip planes from a standard OpenGL perspective matrix: with near 1 and far
        // 3, m22 is -2 and m32 is -3, giving -3 / -3 = 1 and -3 / -1 = 3.
        float near = projection.m32() / (projection.m22() - 1.0F);
        float far = projection.m32() / (projection.m22() + 1.0F);
        // Jitter is passed in pixels by scaling the UV offsets with the source size, with Y
        // negated. The field of view is 2·atan(1/|m11|), so m11 = 1 gives π/2. The last argument
        // is true when no valid history exists.
        return new VulkanFrameData(
                ++frameNumber,
                source.f_83915_,
                source.f_83916_,
                destination.f_83915_,
                destination.f_83916_,
                jitterX * source.f_83915_,
                -jitterY * source.f_83916_,
                frameDelta * 1000.0F,
                near,
                far,
                (float) (2.0D * Math.atan(1.0D / Math.abs(projection.m11()))),
                SpatialSuperResolution.sharpness(),
                !valid);
    }

    public static void configureSdkInput(ShaderInstance shader, RenderTarget source) {
        // Falls back to the source colour when no opaque copy was taken this frame, so the sampler
        // always has a texture; HasOpaque tells the shader which case applies.
        shader.m_173350_("OpaqueColor", opaqueReady ? opaque.m_83975_() : source.m_83975_());
        set(shader, "HasOpaque", opaqueReady ? 1 : 0);
        set(shader, "HistoryValid", valid ? 1 : 0);
        set(shader, "SourceSize", source.f_83915_, source.f_83916_);
        set(shader, "Jitter", jitterX, jitterY);
        matrix(shader, "CurrentToPrevious", toPrevious);
        matrix(shader, "CurrentToPreviousSky", toPreviousSky);
    }

    /**
     * Records this frame as the reprojection reference, as the end of resolve does, but flags the
     * SDK path so that the next shader resolve discards history it did not write.
     */
    public static void completeSdkFrame() {
        previousProjection.set(projection);
        previousView.set(view);
        previousPosition = position;
        valid = true;
        prepared = false;
        lastResolveWasSdk = true;
    }

    public static void configureSdkDepth(ShaderInstance shader, RenderTarget source) {
        set(shader, "SourceSize", source.f_83915_, source.f_83916_);
        set(shader, "Jitter", jitterX, jitterY);
    }

    public static boolean available() {
        ShaderInstance shader = ShaderManager.getTaauResolveShader();
        if (shader == null) {
            return false;
        }
        // Output locations are looked up once per shader instance; cached
        // resolve targets built for an earlier shader are dropped.
        if (attachmentShader != shader) {
            releaseResolveTargets();
            displayLocation = GL30.glGetFragDataLocation(
                    shader.m_108943_(), "fragColor");
            historyLocation = GL30.glGetFragDataLocation(
                    shader.m_108943_(), "HistoryOutput");
            attachmentShader = shader;
            targetUnavailable = false;
        }
        // The resolve writes display and history through locations 0 and 1, so both outputs must
        // exist, must differ and must lie in that range.
        return !targetUnavailable
                && displayLocation >= 0
                && historyLocation >= 0
                && displayLocation != historyLocation
                && displayLocation <= 1
                && historyLocation <= 1;
    }

    public static Matrix4f prepareProjection(Minecraft mc, Camera camera, Matrix4f projectionMatrix, Matrix4f viewMatrix, int width, int height) {
        // A non-finite input would poison the reprojection matrices, so history is dropped and the
        // unjittered matrix is returned.
        if (!projectionMatrix.isFinite() || !viewMatrix.isFinite()) {
            invalidate();
            return projectionMatrix;
        }
        long now = System.nanoTime();
        // Seconds since the last call: 1/60 after a reset, and capped at 0.25 so that a stall
        // cannot produce an extreme delta.
        frameDelta = previousTime == 0L ? 1.0F / 60.0F : Math.min(0.25F, (now - previousTime) * 1.0e-9F);
        position = camera.m_90583_();
        // History is discarded on a world change, a gap over 250 ms, a move of more than 8 blocks
        // (squared distance above 64), a change above 0.002 in either projection scale, or a turn
        // caught by rotationChanged.
        boolean rebuilt = level != mc.f_91073_
                || previousTime == 0L
                || now - previousTime > 250_000_000L
                || previousPosition == null
                || position.m_82557_(previousPosition) > 8.0 * 8.0
                || Math.abs(previousProjection.m00() - projectionMatrix.m00()) > 0.002F
                || Math.abs(previousProjection.m11() - projectionMatrix.m11()) > 0.002F
                || (valid && rotationChanged(viewMatrix));
        if (rebuilt) {
            invalidate();
        }
        level = mc.f_91073_;
        projection.set(projectionMatrix);
        view.set(viewMatrix);

        // With the SDK requested, the phase count grows with the squared upscale ratio. For
        // example, width 1280 with output 1920 gives ratio 1.5, then 2.25 × 8 = 18 phases; without
        // the SDK there are always 8.
        int phaseCount = VulkanWorldModule.isSdkRequested()
                ? Math.max(8, Math.round(8.0F * (float) Math.pow(
                        (float) SpatialSuperResolution.outputWidth(width)
                                / Math.max(1, width), 2.0D)))
                : 8;
        // The index cycles through 1..phaseCount and skips Halton index 0, which would give 0 on
        // both axes. With eight phases, the first frame after a reset uses 2, then 3 up to 8, then
        // 1.
        int index = ++sampleIndex % phaseCount + 1;
        // Offsets are in UV units within half a pixel: Halton(2, base 2) is 0.25, so on a
        // 1000-pixel width jitterX is -0.25 / 1000.
        jitterX = (halton(index, 2) - 0.5F) / Math.max(1, width);
        jitterY = (halton(index, 3) - 0.5F) / Math.max(1, height);
        Matrix4f jittered = new Matrix4f(projectionMatrix);
        // For a perspective matrix whose clip w is -z, lowering m20 by 2·jitterX shifts NDC x by
        // +2·jitterX, which is jitterX in UV units; m21 does the same for y.
        jittered.m20(jittered.m20() - jitterX * 2.0F);
        jittered.m21(jittered.m21() - jitterY * 2.0F);

        // Both reprojection matrices share the inverse of the jittered current view-projection; a
        // singular result drops history.
        Matrix4f inverseCurrent = new Matrix4f(jittered).mul(viewMatrix).invert();
        if (!inverseCurrent.isFinite()) {
            invalidate();
            return projectionMatrix;
        }
        // The sky variant leaves out the camera translation, so its content reprojects through
        // rotation and projection only.
        toPreviousSky.set(previousProjection).mul(previousView).mul(inverseCurrent);
        toPrevious.set(previousProjection).mul(previousView);
        // Translating by the current minus the previous camera position carries this frame's
        // camera-relative points into the previous frame's camera-relative space.
        if (previousPosition != null) {
            toPrevious.translate(
                    (float) (position.f_82479_ - previousPosition.f_82479_),
                    (float) (position.f_82480_ - previousPosition.f_82480_),
                    (float) (position.f_82481_ - previousPosition.f_82481_));
        }
        toPrevious.mul(inverseCurrent);
        previousTime = now;
        prepared = true;
        // A new frame starts without an opaque copy until captureOpaque runs.
        opaqueReady = false;
        return jittered;
    }

    public static void captureOpaque(RenderTarget source) {
        // Captures only after this frame's prepareProjection and while the world pass is active.
        if (!prepared || !SpatialSuperResolution.isWorldPassActive()) {
            return;
        }
        if (opaque == null
                || opaque.f_83915_ != source.f_83915_
                || opaque.f_83916_ != source.f_83916_) {
            if (opaque != null) {
                opaque.m_83930_();
            }
            opaque = new TextureTarget(source.f_83915_, source.f_83916_, false,
                    Minecraft.f_91002_);
            opaque.m_83936_(GL11.GL_NEAREST);
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, opaque.f_83920_);
        // A colour-only nearest blit between targets of identical size, so the result is an exact
        // copy.
        GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_,
                0, 0, source.f_83915_, source.f_83916_, GL11.GL_COLOR_BUFFER_BIT,
                GL11.GL_NEAREST);
        source.m_83947_(true);
        opaqueReady = true;
    }

    public static boolean resolve(RenderTarget source, RenderTarget destination) {
        // An SDK frame updated the reference matrices but did not write the ping-pong history, so
        // that history cannot be used.
        if (lastResolveWasSdk) {
            valid = false;
            lastResolveWasSdk = false;
        }
        ShaderInstance shader = ShaderManager.getTaauResolveShader();
        // Needs both a prepareProjection for this frame and a usable shader with distinct outputs;
        // otherwise history is dropped and false is returned.
        boolean ready = prepared && available();
        if (!ready) {
            invalidate();
            return false;
        }

        AtmosphereUpsample.prepareTemporalScene(source);
        // May reallocate the history, which clears valid before hasFlow is computed.
        ensureHistory(destination.f_83915_, destination.f_83916_);
        TextureTarget previous = history[readIndex];
        TextureTarget next = history[1 - readIndex];

        // The motion pass runs only with valid history, because it reads the previous colour.
        boolean hasFlow = valid && renderMotion(source, previous);
        shader.m_173350_("CurrentColor", source.m_83975_());
        shader.m_173350_("CurrentDepth", source.m_83980_());
        shader.m_173350_("HistoryColor", previous.m_83975_());
        shader.m_173350_("HistoryDepth", previous.m_83980_());
        shader.m_173350_("OpaqueColor", opaqueReady ? opaque.m_83975_() : source.m_83975_());
        shader.m_173350_("FlowSampler", hasFlow ? motion.m_83975_() : source.m_83975_());
        boolean deferred = PostEffectPipeline.hasDeferredTonemap();
        shader.m_173350_("EffectsSampler", deferred
                ? PostEffectPipeline.getDeferredEffectsTextureId()
                : source.m_83975_());
        set(shader, "CompositeEffects", deferred
                && PostEffectPipeline.deferredTonemapCompositesEffects() ? 1 : 0);
        set(shader, "HistoryValid", valid ? 1 : 0);
        set(shader, "HasOpaque", opaqueReady ? 1 : 0);
        set(shader, "HasFlow", hasFlow ? 1 : 0);
        set(shader, "SourceSize", source.f_83915_, source.f_83916_);
        set(shader, "OutputSize", destination.f_83915_, destination.f_83916_);
        set(shader, "Jitter", jitterX, jitterY);
        set(shader, "FrameDelta", frameDelta);
        set(shader, "EssSharpness", SpatialSuperResolution.sharpness());
        matrix(shader, "CurrentToPrevious", toPrevious);
        matrix(shader, "CurrentToPreviousSky", toPreviousSky);
        Tonemap.configureColorTransform(
                shader, source.f_83915_, source.f_83916_);
        // Without a deferred tonemap, the colour transform is still configured but its strength is
        // zeroed.
        if (!deferred) {
            set(shader, "TonemapStrength", 0.0F);
        }
        try {
            // The destination id fills the high 32 bits and the history id the low 32. The mask
            // stops a negative id from sign-extending over the high half: ids 5 and 7 give
            // 0x0000_0005_0000_0007.
            long key = ((long) destination.m_83975_() << 32)
                    | (next.m_83975_() & 0xffff_ffffL);
            MrtTarget output = resolveTargets.get(key);
            if (output == null) {
                // The cache is bounded by clearing every entry once eight exist, not by evicting
                // one.
                if (resolveTargets.size() >= 8) {
                    releaseResolveTargets();
                }
                output = new MrtTarget(
                        destination.f_83915_, destination.f_83916_,
                        destination.m_83975_(), displayLocation,
                        next.m_83975_(), historyLocation, next.m_83980_());
                resolveTargets.put(key, output);
            }
            FullscreenPass.draw(shader, output, true);
        } catch (RuntimeException failure) {
            targetUnavailable = true;
            invalidate();
            releaseResolveTargets();
            return false;
        } finally {
            destination.m_83947_(true);
        }
        // Runs before readIndex flips, while next still names the history target written this
        // frame.
        SpatialSuperResolution.copyDepth(next, destination);
        // Flips so that the target just written is read as history next frame.
        readIndex = 1 - readIndex;
        previousProjection.set(projection);
        previousView.set(view);
        previousPosition = position;
        valid = true;
        prepared = false;
        PostEffectPipeline.clearDeferredTonemap();
        return true;
    }

    private static boolean renderMotion(RenderTarget source, RenderTarget previous) {
        ShaderInstance shader = ShaderManager.getTaauMotionShader();
        if (shader == null) {
            return false;
        }
        // Quarter resolution rounded up: a 1921×1080 source gives a 481×270 motion target.
        int width = Math.max(1, (source.f_83915_ + 3) / 4);
        int height = Math.max(1, (source.f_83916_ + 3) / 4);
        if (motion == null || motion.f_83915_ != width || motion.f_83916_ != height) {
            if (motion != null) {
                motion.m_83930_();
            }
            motion = halfFloatTarget(width, height, false);
        }
        shader.m_173350_("CurrentColor", source.m_83975_());
        shader.m_173350_("CurrentDepth", source.m_83980_());
        shader.m_173350_("HistoryColor", previous.m_83975_());
        boolean deferred = PostEffectPipeline.hasDeferredTonemap();
        shader.m_173350_("EffectsSampler", deferred
                ? PostEffectPipeline.getDeferredEffectsTextureId()
                : source.m_83975_());
        set(shader, "CompositeEffects", deferred
                && PostEffectPipeline.deferredTonemapCompositesEffects() ? 1 : 0);
        set(shader, "SourceSize", source.f_83915_, source.f_83916_);
        set(shader, "Jitter", jitterX, jitterY);
        matrix(shader, "CurrentToPrevious", toPrevious);
        matrix(shader, "CurrentToPreviousSky", toPreviousSky);
        FullscreenPass.draw(shader, motion);
        return true;
    }

    private static void ensureHistory(int width, int height) {
        // Checking history[0] alone is enough, because both entries are created together at one
        // size and released together.
        if (history[0] != null
                && history[0].f_83915_ == width
                && history[0].f_83916_ == height) {
            return;
        }
        // Cached resolve targets reference the old history textures, so they are released first.
        releaseResolveTargets();
        for (int i = 0; i < history.length; i++) {
            if (history[i] != null) {
                history[i].m_83930_();
            }
        }
        history[0] = halfFloatTarget(width, height, true);
        history[1] = halfFloatTarget(width, height, true);
        // Fresh targets hold no previous frame.
        valid = false;
    }

    private static TextureTarget halfFloatTarget(int width, int height, boolean depth) {
        TextureTarget target = new TextureTarget(width, height, depth,
                Minecraft.f_91002_);
        RenderSystem.bindTexture(target.m_83975_());
        // Replace the target's color storage with a linearly filtered
        // half-float store.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width,
                height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * Resets state without freeing GL objects. previousTime 0 makes the next prepareProjection
     * treat the frame as a restart, and sampleIndex 0 restarts the jitter sequence.
     */
    public static void invalidate() {
        lastResolveWasSdk = false;
        valid = false;
        prepared = false;
        opaqueReady = false;
        previousTime = 0L;
        sampleIndex = 0;
    }

    /**
     * Frees every GL target and also forgets the world, the last camera position and the cached
     * shader, so the next available() queries the output locations again.
     */
    public static void releaseResources() {
        releaseTargets();
        invalidate();
        level = null;
        previousPosition = null;
        attachmentShader = null;
        targetUnavailable = false;
    }

    private static void releaseTargets() {
        releaseResolveTargets();
        for (int i = 0; i < history.length; i++) {
            if (history[i] != null) {
                history[i].m_83930_();
            }
            history[i] = null;
        }
        if (motion != null) {
            motion.m_83930_();
        }
        motion = null;
        if (opaque != null) {
            opaque.m_83930_();
        }
        opaque = null;
        opaqueReady = false;
    }

    private static void releaseResolveTargets() {
        for (MrtTarget target : resolveTargets.values()) {
            target.close();
        }
        resolveTargets.clear();
    }

    /**
     * Drops the cached two-output framebuffers; resolve rebuilds them on demand.
     */
    public static void invalidateOutputAttachments() {
        releaseResolveTargets();
    }

    /**
     * Dot product of the two view matrices' third rows, the view axes in world space. For
     * rotation-only views, a result below 0.5 means the camera turned by more than 60 degrees.
     */
    private static boolean rotationChanged(Matrix4f current) {
        return current.m02() * previousView.m02()
                + current.m12() * previousView.m12()
                + current.m22() * previousView.m22() < 0.5F;
    }

    /**
     * Radical inverse, which mirrors the digits of index in the given base after the point. Index
     * 3 in base 2 is binary 11, giving 0.5 + 0.25 = 0.75; index 0 gives 0.
     */
    private static float halton(int index, int base) {
        float result = 0.0F;
        float fraction = 1.0F;
        while (index > 0) {
            fraction /= base;
            result += fraction * (index % base);
            index /= base;
        }
        return result;
    }

    /**
     * Each uniform setter skips names whose lookup returns null, so one helper serves shaders with
     * different uniform sets.
     */
    private static void set(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_142617_(value);
        }
    }

    private static void set(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }

    private static void set(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_7971_(x, y);
        }
    }

    private static void matrix(ShaderInstance shader, String name,
                               Matrix4f value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5679_(value);
        }
    }
}
