/*
 * Renders each frame with a sub-pixel jittered projection into one target of a ring of two to
 * four, then blends that frame with up to three earlier valid ones. A frame goes through prepare,
 * which picks the slot, decides whether history survives and returns the jittered projection. Then
 * currentTarget gives the target to draw into, subsamples and captureOpaque may run, and resolve
 * binds the current frame and its history with reprojection matrices, draws, and records the frame
 * as history. All state is static and shared across frames, and release returns it to empty.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class SmaaTemporal {
    /**
     * Ring of sample targets indexed by current; only the first count entries are allocated, and
     * they all share one width and height.
     */
    private static final TextureTarget[] samples = new TextureTarget[4];
    /**
     * Per-sample history: the jittered view-projection and inverse projection stored when that
     * sample was resolved.
     */
    private static final Matrix4f[] oldVP = matrices();
    private static final Matrix4f[] oldInverseP = matrices();
    /**
     * Indexed by resolve slot (0 to 2), not by sample index, and rebuilt on every resolve.
     */
    private static final Matrix4f[] toOld = matrices(), toOldSky = matrices();
    private static final Vec3[] oldPositions = new Vec3[4];
    /**
     * valid[i] is true only after sample i has been resolved since the last reset, so its matrices
     * and position are usable.
     */
    private static final boolean[] valid = new boolean[4];
    private static final Matrix4f jittered = new Matrix4f(), inverseVP = new Matrix4f(),
            currentVP = new Matrix4f(), previousP = new Matrix4f(), previousV = new Matrix4f();
    private static TextureTarget opaque;
    private static Object level;
    private static Vec3 position;
    private static int count, phase, current, width, height;
    /**
     * unavailable is set after a buffer failure and is cleared only by release, which prepare
     * calls when AA is off, fewer than 2 samples are requested or the scene has stencil.
     */
    private static boolean prepared, opaqueReady, unavailable;
    private static long previousTime;
    private static float jitterX, jitterY;

    private static Matrix4f[] matrices() {
        return new Matrix4f[]{new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f()};
    }

    private SmaaTemporal() {
    }

    public static boolean prepared() {
        return prepared;
    }

    public static boolean opaqueReady() {
        return opaqueReady;
    }

    public static int validSamples() {
        int total = 0;
        for (boolean history : valid) {
            if (history) {
                total++;
            }
        }
        return total;
    }

    public static int opaqueTexture() {
        return opaque == null ? 0 : opaque.m_83975_();
    }

    /**
     * Sends four area values for the current sample to the weight shader, or zeros when no
     * jittered frame is in progress.
     */
    public static void subsamples(ShaderInstance shader) {
        Uniform uniform = shader.m_173348_("SmaaSubsampleIndices");
        if (uniform != null) {
            uniform.m_5805_(prepared ? SmaaSamplePattern.area(count, current, 0) : 0.0F,
                    prepared ? SmaaSamplePattern.area(count, current, 1) : 0.0F,
                    prepared ? SmaaSamplePattern.area(count, current, 2) : 0.0F,
                    prepared ? SmaaSamplePattern.area(count, current, 3) : 0.0F);
        }
    }

    public static Matrix4f prepare(Minecraft mc, Camera camera, Matrix4f projection,
                                   Matrix4f view, RenderTarget scene) {
        opaqueReady = false;
        prepared = false;
        int requested = ElarisConfig.CLIENT.antiAliasingMode.get().samples();
        if (!AntiAliasingSystem.isEnabled() || requested < 2) {
            release();
            return projection;
        }
        if (scene.isStencilEnabled()) {
            release();
            return projection;
        }
        // Unlike the checks above, this path keeps the buffers and history and only skips jitter
        // for this frame.
        if (unavailable || !projection.isFinite() || !view.isFinite()
                || ShaderManager.getSmaaTemporalShader() == null
                || ShaderManager.getSmaaWeightShader().m_173348_("SmaaSubsampleIndices") == null
                || ShaderManager.getSmaaBlendShader().m_173348_("TemporalReactive") == null) {
            return projection;
        }

        // The reset test compares against last frame's values before they are overwritten below: a
        // 250 ms gap, a change of more than 0.002 in either projection scale, or a dot product of
        // the views' third rows below 0.5 (more than 60 degrees apart for a pure rotation).
        long now = System.nanoTime();
        Vec3 here = camera.m_90583_();
        // History is dropped on world change, resize, large moves, stalls, zoom changes or sharp turns.
        boolean reset = level != mc.f_91073_ || count != requested
                || width != scene.f_83915_ || height != scene.f_83916_
                || position == null || here.m_82557_(position) > 64.0D
                || now - previousTime > 250_000_000L
                || Math.abs(previousP.m00() - projection.m00()) > 0.002f
                || Math.abs(previousP.m11() - projection.m11()) > 0.002f
                || previousV.m02() * view.m02() + previousV.m12() * view.m12()
                + previousV.m22() * view.m22() < 0.5f;
        try {
            // A new sample count or size frees all targets, so they are rebuilt at the new size
            // below.
            if (count != requested || width != scene.f_83915_
                    || height != scene.f_83916_) {
                release();
                count = requested;
                width = scene.f_83915_;
                height = scene.f_83916_;
            }
            for (int i = 0; i < count; i++) {
                if (samples[i] == null) {
                    samples[i] = new TextureTarget(width, height, true, Minecraft.f_91002_);
                    samples[i].m_83936_(GL11.GL_LINEAR);
                }
            }
            if (opaque == null) {
                opaque = new TextureTarget(width, height, false, Minecraft.f_91002_);
            }
            // After a reset, phase restarts at 0, so current is 0 and the next frame uses slot 1.
            if (reset) {
                Arrays.fill(valid, false);
                phase = 0;
            }
            // With count 4, phase runs 0,1,2,3,0..., and current takes the value phase had before
            // it was advanced.
            current = phase % count;
            phase = (phase + 1) % count;
            level = mc.f_91073_;
            position = here;
            previousTime = now;
            previousP.set(projection);
            previousV.set(view);
            // Moving m20 by -2*jitterX shifts NDC x by +2*jitterX under a perspective w of -z,
            // which is SmaaSamplePattern.x pixels; for example, 0.5 at width 1000 gives jitterX
            // 0.0005.
            jitterX = SmaaSamplePattern.x(count, current) / width;
            jitterY = SmaaSamplePattern.y(count, current) / height;
            jittered.set(projection)
                    .m20(projection.m20() - jitterX * 2.0f)
                    .m21(projection.m21() - jitterY * 2.0f);
            currentVP.set(jittered).mul(view);
            inverseVP.set(currentVP).invert();
            // A singular jittered matrix would break reprojection, so all history is discarded and
            // the frame is left unjittered.
            if (!inverseVP.isFinite()) {
                Arrays.fill(valid, false);
                return projection;
            }
            prepared = true;
            return jittered;
        } catch (RuntimeException | OutOfMemoryError e) {
            release();
            unavailable = true;
            LogUtils.getLogger().warn("Temporal SMAA buffers unavailable; retaining spatial AA", e);
            return projection;
        } finally {
            // Runs on every exit from the try, including the failure and non-finite returns.
            scene.m_83947_(true);
        }
    }

    public static void captureOpaque(RenderTarget scene) {
        // The blit copies a fixed width by height, so a scene of another size is skipped and
        // opaqueReady stays false.
        if (!prepared || opaque == null || scene.f_83915_ != width
                || scene.f_83916_ != height) {
            return;
        }
        int readBinding = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), drawBinding = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The scissor test would clip glBlitFramebuffer, so it is turned off for the copy and
        // restored afterwards.
        boolean scissor = GL30.glIsEnabled(GL30.GL_SCISSOR_TEST);
        if (scissor) {
            GL30.glDisable(GL30.GL_SCISSOR_TEST);
        }
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, opaque.f_83920_);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL30.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            opaqueReady = true;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBinding);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawBinding);
            if (scissor) {
                GL30.glEnable(GL30.GL_SCISSOR_TEST);
            }
        }
    }

    /**
     * Relies on prepare having allocated samples[current] this frame.
     */
    public static RenderTarget currentTarget(RenderTarget scene) {
        samples[current].m_83945_(scene);
        return samples[current];
    }

    public static void resolve(RenderTarget scene) {
        ShaderInstance shader = ShaderManager.getSmaaTemporalShader();
        TextureTarget latest = samples[current];
        shader.m_173350_("CurrentColor", latest.m_83975_());
        shader.m_173350_("CurrentDepth", latest.m_83980_());
        shader.m_173348_("Jitter").m_7971_(jitterX, jitterY);
        shader.m_173348_("NativeTexelSize").m_7971_(1.0f / width, 1.0f / height);
        int mask = 0;
        // Slot s reads the sample s+1 frames back; with count 4 and current 0, slots 0, 1 and 2
        // read samples 3, 2 and 1.
        for (int slot = 0; slot < 3; slot++) {
            int index = Math.floorMod(current - slot - 1, count);
            // Only count-1 slots can hold history; with count 2, slots 1 and 2 would point at
            // current or repeat, so they fall back to the latest frame.
            boolean use = slot < count - 1 && valid[index];
            TextureTarget history = use ? samples[index] : latest;
            shader.m_173350_("HistoryColor" + slot, history.m_83975_());
            shader.m_173350_("HistoryDepth" + slot, history.m_83980_());
            if (use) {
                Vec3 old = oldPositions[index];
                toOldSky[slot].set(oldVP[index]).mul(inverseVP);
                // The translation adds the camera move since that sample, so camera-relative
                // points map to the old camera; the sky matrix omits it.
                toOld[slot].set(oldVP[index]).translate(
                        (float) (position.f_82479_ - old.f_82479_),
                        (float) (position.f_82480_ - old.f_82480_),
                        (float) (position.f_82481_ - old.f_82481_)).mul(inverseVP);
                mask |= 1 << slot;
            } else {
                toOld[slot].identity();
                toOldSky[slot].identity();
            }
            shader.m_173348_("ToHistory" + slot).m_5679_(toOld[slot]);
            shader.m_173348_("ToHistorySky" + slot).m_5679_(toOldSky[slot]);
            shader.m_173348_("InverseHistoryProjection" + slot).m_5679_(
                    use ? oldInverseP[index] : inverseVP);
        }
        // Bit s is set when slot s has real history; for example, 0b011 means slots 0 and 1.
        shader.m_173348_("HistoryMask").m_142617_(mask);
        FullscreenPass.draw(shader, scene, true, null);
        // Stored after drawing so this frame's own matrices are not used as its history.
        oldVP[current].set(currentVP);
        oldInverseP[current].set(jittered).invert();
        oldPositions[current] = position;
        valid[current] = true;
        // Clearing prepared makes subsamples and captureOpaque inactive until the next prepare.
        prepared = false;
    }

    public static void release() {
        for (int i = 0; i < 4; i++) {
            if (samples[i] != null) {
                samples[i].m_83930_();
            }
            samples[i] = null;
            valid[i] = false;
            oldPositions[i] = null;
        }
        if (opaque != null) {
            opaque.m_83930_();
        }
        opaque = null;
        // Clears unavailable, so the next prepare with AA enabled tries to allocate again.
        unavailable = false;
        opaqueReady = prepared = false;
        phase = count = width = height = 0;
        level = null;
        position = null;
        previousTime = 0L;
    }
}
