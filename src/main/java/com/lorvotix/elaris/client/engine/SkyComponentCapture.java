/*
 * Captures a sky component during terrain drawing by attaching a capture texture as color
 * attachment 3 of the main framebuffer while eligible shader programs run, and runs a legacy sky
 * pass instead whenever capture fails. eligible() gates the feature, request() stores the
 * callbacks, begin() sizes the capture target and optionally runs the background pass, and
 * startTerrain() seeds the target and starts recording. Each beforeProgram() attaches the texture
 * for one program, and endProgram() detaches it again. ensureReady() then resolves the frame
 * either through the capture result or through runLegacy. All state lives in static fields shared
 * by every call, so the calls only work in that order.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

public final class SkyComponentCapture {
    /**
     * engine and the callbacks are stored by request and cleared by end; a non-null fallback marks
     * a pending request, and begin and ensureReady do nothing without one.
     */
    private static ElarisEngine engine;
    private static Runnable fallback;
    private static Runnable completed;
    private static Runnable background;
    private static RenderTarget main;
    /**
     * begin sets active and startTerrain sets recording; beforeProgram attaches only when both are
     * true, which is also what capturing() reports.
     */
    private static boolean active;
    private static boolean recording;
    /**
     * failed is set by a size mismatch, an unsupported program, a foreign attachment or an
     * incomplete framebuffer, and wrote is set once any program was attached; ensureReady takes
     * the capture path only when failed is false and wrote is true.
     */
    private static boolean failed;
    /**
     * True while the legacy pass runs, which makes eligible return false and ensureReady return
     * early, so the legacy pass cannot start another resolve from inside itself.
     */
    private static boolean resolving;
    private static boolean wrote;
    /**
     * Framebuffer id that currently carries the capture attachment, or 0 when none does;
     * endProgram keys on it.
     */
    private static int attached;
    private static int previousDraw;
    /**
     * Set to 120 after a fallback; each eligible call then decrements it and returns false, so the
     * next 120 calls are refused before any other check.
     */
    private static int cooldown;
    /**
     * Computed on the first eligible call and cached; any mod id outside the allowed set keeps the
     * feature off for the rest of the session.
     */
    private static Boolean knownMods;
    private static long optimizedFrames;
    private static long fallbackFrames;
    private static String failureReason = "";

    public static String failureReason() { return failureReason; }
    public static long optimizedFrames() { return optimizedFrames; }
    public static long fallbackFrames() { return fallbackFrames; }
    // Fog state captured from RenderSystem and uploaded to capturing programs.
    private static final float[] skyFogColor = new float[4];
    private static float skyFogStart;
    private static float skyFogEnd;
    private static int skyFogShape;

    /**
     * beforeProgram uploads whatever fog values were last snapshotted here, so they follow the
     * RenderSystem fog state at the time of this call.
     */
    static void captureFog() {
        System.arraycopy(RenderSystem.getShaderFogColor(), 0, skyFogColor, 0, 4);
        skyFogStart = RenderSystem.getShaderFogStart();
        skyFogEnd = RenderSystem.getShaderFogEnd();
        skyFogShape = RenderSystem.getShaderFogShape().m_202324_();
    }
    /**
     * Shared draw-buffer list: slot 0 is overwritten with the framebuffer's previous draw buffer,
     * slots 1 and 2 write nothing, and slot 3 writes the capture texture, which is why a program's
     * ElarisSkyComponent output must sit at location 3.
     */
    private static final int[] OUTPUTS = {GL30.GL_COLOR_ATTACHMENT0, GL30.GL_NONE, GL30.GL_NONE, GL30.GL_COLOR_ATTACHMENT3};
    private static int attachedProgram;
    private static int attachedUniform;
    /**
     * Weak keys let cached locations drop once their owner is no longer referenced; an entry is
     * rebuilt when the owner's program id changes.
     */
    private static final Map<Object, SkyUniforms> uniforms = new WeakHashMap<>();
    /**
     * Zero means the limits have not been queried yet; begin fills both lazily, and release resets
     * them so they are queried again.
     */
    private static int maxDrawBuffers;
    private static int maxAttachments;

    private SkyComponentCapture() {}

    public static boolean capturing() { return active && recording; }

    /**
     * Does nothing unless begin activated capture and recording has not started. With a background
     * pass the blit is skipped. Otherwise the main color buffer is copied into the capture target
     * at the same size. The scissor test is disabled because it also clips blits, and the finally
     * block puts both framebuffer bindings and the scissor state back even if the blit throws.
     */
    public static void startTerrain() {
        if (!active || recording) {
            return;
        }
        if (background != null) {
            recording = true;
            return;
        }
        int read = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL30.glIsEnabled(GL30.GL_SCISSOR_TEST);
        try {
            if (scissor) GL30.glDisable(GL30.GL_SCISSOR_TEST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, engine.skyCaptureTarget.f_83920_);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, main.f_83915_, main.f_83916_,
                    GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            if (scissor) GL30.glEnable(GL30.GL_SCISSOR_TEST);
        }
        recording = true;
    }

    /**
     * All conditions must hold, including an exact OverworldEffects class match, so a subclass of
     * it fails. Example: after a fallback sets cooldown to 120, calls 1 through 120 each return
     * false, and call 121 evaluates the conditions.
     */
    static boolean eligible() {
        if (knownMods == null) {
            knownMods = ModList.get().getMods().stream()
                    .allMatch(mod -> Set.of("minecraft", "forge", "elaris", "embeddium",
                            "rubidium", "mixinextras", "modernfix", "badoptimizations")
                            .contains(mod.getModId()));
        }
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        return !resolving
                && ElarisConfig.CLIENT.advancedExperimentalModeEnabled.get()
                && ElarisConfig.CLIENT.singleWorldShadowCapture.get()
                && ElarisShaderFeatures.neoSkyCelestiaEnabled()
                && !SpatialSuperResolution.isEnabled()
                && !PbrMaterialResources.enabled()
                && !BlockLightingManager.enabled()
                && !ElarisShaderFeatures.localReceiverEnabled()
                && !ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()
                && !LightingQualityState.high()
                && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_104583_().getClass() == DimensionSpecialEffects.OverworldEffects.class
                && knownMods;
    }

    /**
     * end() runs first, so any attachment left from an earlier request is detached and its
     * callbacks are dropped before the new ones are stored. skySceneReady stays false until
     * ensureReady succeeds.
     */
    static void request(ElarisEngine owner, Runnable legacy, Runnable success, Runnable sky) {
        end();
        engine = owner;
        fallback = legacy;
        completed = success;
        background = sky;
        owner.skySceneReady = false;
    }

    /**
     * Resets the per-frame flags and makes sure the capture target matches the main target's size.
     * If ensureSkyCaptureTarget leaves the sizes unequal, capture is marked failed and left
     * inactive, so ensureReady falls back.
     */
    public static void begin(RenderTarget target) {
        if (fallback == null) {
            return;
        }
        main = target;
        recording = false;
        wrote = false;
        failed = false;
        failureReason = "";
        if (maxDrawBuffers == 0) {
            maxDrawBuffers = GL30.glGetInteger(GL30.GL_MAX_DRAW_BUFFERS);
            maxAttachments = GL30.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
        }
        engine.ensureSkyCaptureTarget(target.f_83915_, target.f_83916_);
        if (engine.skyCaptureTarget.f_83915_ != target.f_83915_
                || engine.skyCaptureTarget.f_83916_ != target.f_83916_) {
            failed = true;
            active = false;
            return;
        }
        engine.skyCaptureTarget.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        active = true;
        // Run the background sky pass with capture suspended, then rebind the main target.
        if (background != null) {
            // Clearing active makes every beforeProgram call inside the background pass return at
            // once.
            active = false;
            background.run();
            active = true;
            target.m_83947_(true);
        }
    }

    public static void beforeProgram(int program) {
        beforeProgram(program, "terrain");
    }

    public static void beforeProgram(int program, String label) {
        beforeProgram(program, label, null);
    }

    /**
     * The previous attachment is always removed first, so at most one program carries the capture
     * attachment at a time. Draws are skipped while not recording, during any shadow pass, or when
     * a framebuffer other than main is bound. glUniform writes go to the current program, so
     * callers must bind program before calling this.
     */
    public static void beforeProgram(int program, String label, Object owner) {
        endProgram();
        if (!active || !recording || ElarisEngine.isAnyShadowCapturePass()
                || GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) {
            return;
        }
        // Only depth-tested draws that write depth or blend count as surfaces.
        boolean surface = GL30.glIsEnabled(GL30.GL_DEPTH_TEST)
                && (GL30.glGetBoolean(GL30.GL_DEPTH_WRITEMASK) || GL30.glIsEnabled(GL30.GL_BLEND));
        if (!surface) {
            return;
        }
        // With a null owner nothing is cached, and the locations are queried again on every call.
        SkyUniforms locations = owner == null ? null : uniforms.get(owner);
        if (locations == null || locations.program != program) {
            locations = SkyUniforms.of(program);
            if (owner != null) {
                uniforms.put(owner, locations);
            }
        }
        int uniform = locations.capture;
        // One unsupported program marks the whole frame as failed, so the frame falls back even if
        // other programs attached successfully.
        if (uniform < 0 || locations.output != 3 || maxDrawBuffers < 4 || maxAttachments < 4) {
            failed = true;
            failureReason = "unsupported " + label;
            return;
        }
        // Attachments 1 to 3 and draw buffers 1 to 3 must be empty; otherwise the capture texture
        // and the OUTPUTS list would replace outputs another pass set up.
        for (int i = 1; i < 4; i++) {
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0 + i, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL30.GL_NONE
                    || GL30.glGetInteger(GL30.GL_DRAW_BUFFER0 + i) != GL30.GL_NONE) {
                failed = true;
                failureReason = "foreign attachment " + i;
                return;
            }
        }
        // Saved both for endProgram to restore and for OUTPUTS[0], so the main color output keeps
        // the target it had.
        previousDraw = GL30.glGetInteger(GL30.GL_DRAW_BUFFER0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                GL30.GL_TEXTURE_2D, engine.skyCaptureTarget.m_83975_(), 0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // Detaching on an incomplete status leaves the framebuffer as it was found before
            // failing.
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                    GL30.GL_TEXTURE_2D, 0, 0);
            failed = true;
            return;
        }
        OUTPUTS[0] = previousDraw;
        GL30.glDrawBuffers(OUTPUTS);
        // Recording the framebuffer id lets endProgram rebind it even when a different framebuffer
        // is bound at that point.
        attached = main.f_83920_;
        GL30.glUniform1i(uniform, 1);
        attachedProgram = program;
        attachedUniform = uniform;
        wrote = true;
        // Fog locations may be -1 when a program lacks them; glUniform ignores location -1, so
        // those uploads are simply skipped.
        GL30.glUniform4f(locations.color, skyFogColor[0], skyFogColor[1], skyFogColor[2], skyFogColor[3]);
        GL30.glUniform2f(locations.range, skyFogStart, skyFogEnd);
        GL30.glUniform1i(locations.shape, skyFogShape);
    }

    /**
     * Switches the capture uniform on the attached program back to 0, briefly switching to that
     * program if another one is current and switching back afterwards; the uniform write is
     * skipped if the program no longer exists. The framebuffer is then rebound, the texture
     * detached, and glDrawBuffer leaves only the saved buffer active before the binding that was
     * current is restored.
     */
    public static void endProgram() {
        if (attached == 0) {
            return;
        }
        int program = GL30.glGetInteger(GL30.GL_CURRENT_PROGRAM);
        if (GL30.glIsProgram(attachedProgram)) {
            if (program != attachedProgram) {
                GL30.glUseProgram(attachedProgram);
            }
            GL30.glUniform1i(attachedUniform, 0);
            if (program != attachedProgram) {
                GL30.glUseProgram(program);
            }
        }
        int draw = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, attached);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                GL30.GL_TEXTURE_2D, 0, 0);
        GL30.glDrawBuffer(previousDraw);
        attached = 0;
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    /**
     * Resolves a pending request once: fallback is cleared here, so later calls return early until
     * the next request.
     */
    public static void ensureReady() {
        if (fallback == null || resolving) {
            return;
        }
        endProgram();
        recording = false;
        active = false;
        Runnable legacy = fallback;
        fallback = null;
        // The capture path needs no failure, at least one attached program, and a main target.
        if (!failed && wrote && main != null) {
            engine.skyCaptureTarget.m_83945_(main);
            main.m_83947_(true);
            engine.skySceneReady = true;
            optimizedFrames++;
            if (completed != null) {
                completed.run();
            }
            completed = null;
            // compareSkyImmediately receives a way to run the legacy pass through runLegacy, so
            // the saved state is restored around it as well.
            RemainingOptimizationChecks.compareSkyImmediately(() -> runLegacy(legacy));
            return;
        }
        // On fallback the next 120 eligible calls are refused.
        cooldown = 120;
        fallbackFrames++;
        completed = null;
        runLegacy(legacy);
    }

    /**
     * Copies of the projection, sorting, model-view and normal matrices are taken before the
     * legacy pass. The finally block puts them back and clears resolving even if the legacy pass
     * throws.
     */
    private static void runLegacy(Runnable legacy) {
        resolving = true;
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewStack().m_85850_().m_252922_());
        Matrix3f normal = new Matrix3f(RenderSystem.getModelViewStack().m_85850_().m_252943_());
        try { legacy.run(); } finally {
            resolving = false;
            // Restore the projection and model-view state the legacy pass may have changed.
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
            RenderSystem.getModelViewStack().m_85850_().m_252943_().set(normal);
            RenderSystem.applyModelViewMatrix();
            if (main != null) main.m_83947_(true);
        }
    }

    /**
     * Clears only the per-request state; the uniform cache and GL limits survive until release.
     */
    public static void end() {
        endProgram();
        recording = false;
        active = false;
        background = null;
        completed = null;
        fallback = null;
        main = null;
        engine = null;
    }

    public static void release() {
        end();
        uniforms.clear();
        maxAttachments = 0;
        maxDrawBuffers = 0;
    }

    /**
     * Holds the locations for one program; a value of -1 means the program lacks that output or
     * uniform.
     */
    private record SkyUniforms(int program, int output, int capture, int color,
                               int range, int shape) {
        static SkyUniforms of(int program) {
            return new SkyUniforms(program,
                    GL30.glGetFragDataLocation(program, "ElarisSkyComponent"),
                    GL30.glGetUniformLocation(program, "ElarisSkyCaptureEnabled"),
                    GL30.glGetUniformLocation(program, "ElarisSkyFogColor"),
                    GL30.glGetUniformLocation(program, "ElarisSkyFogRange"),
                    GL30.glGetUniformLocation(program, "ElarisSkyFogShape"));
        }
    }
}
