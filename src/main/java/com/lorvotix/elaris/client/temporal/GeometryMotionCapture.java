/*
 * Records per-pixel geometry motion for the temporal upscaler by attaching an RGBA16F texture as
 * colour attachment 3 of the world framebuffer while each qualifying shader program draws. Each
 * frame, begin sizes and clears the texture and derives the camera delta, the previous plant time
 * and the previous transform; startTerrain then turns recording on. Every beforeProgram call first
 * detaches the previous attachment, then checks the program and framebuffer state, attaches the
 * texture, redirects the draw buffers and uploads the motion uniforms. endProgram undoes those GL
 * changes, finish closes the frame and trims entity history, and release tears everything down.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.foliage.FoliageUniformState;
import com.lorvotix.elaris.client.material.MaterialSurfaceBuffer;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Captures per-pixel geometry motion into a separate target that is attached to the world
 * framebuffer as a fourth colour output while capable world programs draw.
 */
public final class GeometryMotionCapture {
    private static EffectTarget target;
    private static RenderTarget main;
    private static boolean prepared;
    private static boolean recording;
    private static boolean failed;
    private static boolean wrote;
    private static boolean unknownTransparency;
    /**
     * Counts begin calls; preparedFrame holds the count from the last begin that prepared
     * successfully, and starts at -1 so the first begin (frame 1) never counts as following a
     * prepared frame.
     */
    private static long frame;
    private static long preparedFrame = -1;
    /**
     * Framebuffer id that the motion texture is currently attached to; 0 means nothing is
     * attached, and endProgram then does nothing.
     */
    private static int attached;
    private static int previousProgram;
    private static boolean previousBlend;
    /**
     * Draw-buffer list saved on attach and restored by endProgram, with one entry per supported
     * draw buffer.
     */
    private static int[] previousDraws;
    private static final int[] outputs = new int[4];
    private static final Matrix4f previousTransform = new Matrix4f();
    private static final Vector3f cameraDelta = new Vector3f();
    private static double oldCameraX;
    private static double oldCameraY;
    private static double oldCameraZ;
    private static float oldPlantTime;
    private static float previousPlantTime;
    /**
     * Uniform and output locations cached per shader owner; weak keys let an entry go once its
     * owner is no longer referenced, and release clears the map.
     */
    private static final Map<Object, Locations> locations = new WeakHashMap<>();
    private static Locations attachedLocations;
    /**
     * Cached GL_MAX_DRAW_BUFFERS, queried on the first begin after startup or release; below 4, no
     * program can be captured.
     */
    private static int maxDrawBuffers;

    private record Locations(int program, int output, int capture, int history,
            int sourceSize, int jitter, int previousJitter, int matrix, int plantTime,
            int cameraDelta, int entityVertices, int previousCount) {
        /**
         * Looks up the program's motion fragment output and its capture uniforms, each of which is
         * -1 when absent. GL ignores uniform calls on location -1, so capture, output and
         * entityVertices are the ones checked before use.
         */
        static Locations of(int program) {
            int output = GL30.glGetFragDataLocation(program, "ElarisMotion");
            // Falls back to the ElarisSkyComponent output when ElarisMotion is absent; either one
            // must sit at location 3 to be used.
            if (output < 0) output = GL30.glGetFragDataLocation(program, "ElarisSkyComponent");
            return new Locations(program, output,
                    location(program, "ElarisGeometryCapture"),
                    location(program, "ElarisGeometryHistoryValid"),
                    location(program, "ElarisGeometrySourceSize"),
                    location(program, "ElarisGeometryJitter"),
                    location(program, "ElarisGeometryPreviousJitter"),
                    location(program, "ElarisGeometryPreviousTransform"),
                    location(program, "ElarisPreviousPlantTime"),
                    location(program, "ElarisGeometryCameraDelta"),
                    location(program, "ElarisPreviousVertices"),
                    location(program, "ElarisPreviousVertexCount"));
        }
    }

    private GeometryMotionCapture() {
    }

    /**
     * True only when the config is loaded and all four feature switches are on; the loaded check
     * comes first, so no value is read from an unloaded config.
     */
    public static boolean requested() {
        return ElarisConfig.CLIENT_SPEC.isLoaded()
                && ElarisConfig.CLIENT.vulkanGeometryMotion.get()
                && ElarisConfig.isEnabled()
                && ElarisConfig.CLIENT.advancedExperimentalModeEnabled.get()
                && ElarisConfig.CLIENT.experimentalVulkanEnabled.get();
    }

    public static boolean active() {
        return prepared && recording;
    }

    public static long frame() {
        return frame;
    }

    /**
     * True once at least one program had the texture attached this frame and nothing marked the
     * frame failed.
     */
    public static boolean ready() {
        return prepared && wrote && !failed && target != null;
    }

    /**
     * Returns 0, a name no GL texture uses, when there is no target.
     */
    public static int texture() {
        return target == null ? 0 : target.m_83975_();
    }

    /**
     * Turns false once a blended draw without depth writes went through a program that could not
     * write motion this frame.
     */
    public static boolean trustEntityColor() {
        return !unknownTransparency;
    }

    /**
     * Must run once per frame before startTerrain. The per-frame flags are reset even when capture
     * is off, so ready stays false for a frame that is not prepared.
     */
    public static void begin(RenderTarget world) {
        // Detaches any output left attached from the previous frame before its state is reset.
        endProgram();
        frame++;
        unknownTransparency = false;
        prepared = false;
        failed = false;
        wrote = false;
        recording = false;
        main = world;
        // With capture off, or the upscaler not prepared, the texture and entity history are freed
        // and prepared stays false, so nothing records.
        if (!requested() || !TemporalUpscaler.isPrepared()) {
            releaseTarget();
            EntityGeometryHistory.clear();
            return;
        }
        // Drops entity history whenever the upscaler reports its history invalid, so stored
        // previous vertices start over with it.
        if (!TemporalUpscaler.sdkHistoryValid()) {
            EntityGeometryHistory.clear();
        }
        try {
            if (maxDrawBuffers == 0) maxDrawBuffers = GL30.glGetInteger(GL30.GL_MAX_DRAW_BUFFERS);
            // The texture is reallocated only when the world size changes; otherwise it is reused
            // and just cleared.
            if (target == null || target.f_83915_ != world.f_83915_
                    || target.f_83916_ != world.f_83916_) {
                releaseTarget();
                target = new EffectTarget(world.f_83915_, world.f_83916_, GL30.GL_RGBA16F, GL30.GL_RGBA);
            }
            // Clears to zero, so pixels that no program writes this frame hold zeros rather than
            // last frame's data.
            target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
            target.m_83954_(Minecraft.f_91002_);
            // Rebinds the world target for writing after the motion target is cleared; the finally
            // block repeats this so the world is bound even when a step fails.
            world.m_83947_(true);
            FoliageUniformState foliage = FoliageUniformState.capture();
            // Without a prepared begin on the frame before, the stored time and position are this
            // frame's, so the first frame moves nothing.
            if (preparedFrame != frame - 1) {
                oldPlantTime = foliage.time();
                oldCameraX = foliage.cameraX();
                oldCameraY = foliage.cameraY();
                oldCameraZ = foliage.cameraZ();
            }
            // Plant time from the previous prepared begin goes to the shaders, and the current
            // time is stored for the next frame.
            previousPlantTime = oldPlantTime;
            oldPlantTime = foliage.time();
            // Camera movement since the previous begin. For example, x going from 100.0 to 101.5
            // gives 1.5.
            cameraDelta.set((float) (foliage.cameraX() - oldCameraX),
                    (float) (foliage.cameraY() - oldCameraY),
                    (float) (foliage.cameraZ() - oldCameraZ));
            oldCameraX = foliage.cameraX();
            oldCameraY = foliage.cameraY();
            oldCameraZ = foliage.cameraZ();
            // Fills previousTransform from the upscaler; programs without entity history receive
            // it as their previous-frame matrix.
            TemporalUpscaler.sdkPreviousTransform(previousTransform);
            prepared = true;
            preparedFrame = frame;
        } catch (RuntimeException | OutOfMemoryError failure) {
            releaseTarget();
            failed = true;
            LogUtils.getLogger().warn(
                    "Geometry motion buffer unavailable; retaining camera motion and reactive colour mask", failure);
        } finally {
            world.m_83947_(true);
        }
    }

    /**
     * Recording starts only after a successful begin; until then, beforeProgram ignores every
     * program.
     */
    public static void startTerrain() {
        if (prepared) recording = true;
    }

    /**
     * Makes ready false for the rest of the frame; the next begin clears it.
     */
    public static void invalidateFrame() {
        failed = true;
    }

    /**
     * Uses the shader itself as the cache key for its locations.
     */
    public static void beforeProgram(int program, ShaderInstance shader) {
        beforeProgram(program, shader, shader);
    }

    /**
     * GL uniform calls here apply to the program in use, so program must already be bound when
     * this runs. The call first detaches the previous program's output, so one attachment never
     * spans two programs.
     */
    public static void beforeProgram(int program, ShaderInstance shader, Object owner) {
        endProgram();
        // Skips shadow and planar reflection passes, and any draw not aimed at the world
        // framebuffer.
        if (!active() || ElarisEngine.isAnyShadowCapturePass()
                || PlanarReflectionManager.isRenderingWorldPass()
                || GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) return;
        // Draws without depth testing, and draws that neither write depth nor blend, are left
        // untouched.
        if (!GL30.glIsEnabled(GL30.GL_DEPTH_TEST)
                || (!GL30.glGetBoolean(GL30.GL_DEPTH_WRITEMASK) && !GL30.glIsEnabled(GL30.GL_BLEND))) return;
        // Locations are reused while the owner's program id is unchanged; a null owner gets a
        // fresh lookup on every call with no caching.
        Locations u = owner == null ? null : locations.get(owner);
        if (u == null || u.program != program) {
            u = Locations.of(program);
            if (owner != null) locations.put(owner, u);
        }
        // The program cannot write motion to output 3, or there are fewer than four draw buffers.
        // A depth-writing draw here fails the whole frame; a blended one only marks transparency
        // unknown.
        if (u.capture < 0 || u.output != 3 || maxDrawBuffers < 4) {
            if (GL30.glGetBoolean(GL30.GL_DEPTH_WRITEMASK)) {
                failed = true;
            } else {
                // A blended pass without depth writes cannot write motion; its colour is no longer trusted.
                unknownTransparency = true;
            }
            return;
        }
        // If attachment 3 or draw buffer 3 is already in use, another output owns that slot, so
        // capture is abandoned for the frame.
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT3, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != 0
                || GL30.glGetInteger(GL30.GL_DRAW_BUFFER3) != GL30.GL_NONE) {
            failed = true;
            return;
        }
        // Attachments 1 and 2 must be empty unless the material buffer is capturing into this
        // framebuffer, since outputs 1 and 2 are carried over unchanged below.
        boolean material = MaterialSurfaceBuffer.capturing(main.f_83920_);
        for (int i = 1; i < 3; i++) {
            if (!material && (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0 + i, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != 0
                    || GL30.glGetInteger(GL30.GL_DRAW_BUFFER0 + i) != GL30.GL_NONE)) {
                failed = true;
                return;
            }
        }
        // Saves every draw buffer so endProgram can restore the exact list; outputs keeps the
        // first three entries and routes the fourth to attachment 3.
        int count = maxDrawBuffers;
        if (previousDraws == null || previousDraws.length != count) previousDraws = new int[count];
        for (int i = 0; i < count; i++) previousDraws[i] = GL30.glGetInteger(GL30.GL_DRAW_BUFFER0 + i);
        for (int i = 0; i < 3; i++) outputs[i] = previousDraws[i];
        outputs[3] = GL30.GL_COLOR_ATTACHMENT3;
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                GL30.GL_TEXTURE_2D, target.m_83975_(), 0);
        // An incomplete framebuffer has the texture detached again at once, so the world
        // framebuffer is left as it was.
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                    GL30.GL_TEXTURE_2D, 0, 0);
            failed = true;
            return;
        }
        // The attachment record is set only after the draw buffers change, so endProgram acts only
        // on a fully applied attachment.
        GL30.glDrawBuffers(outputs);
        attached = main.f_83920_;
        previousProgram = program;
        attachedLocations = u;
        // Blending is saved and turned off for buffer 3 alone, so motion values overwrite the
        // cleared texture instead of mixing with it, while the other buffers keep their blend
        // state.
        previousBlend = GL30.glIsEnabledi(GL30.GL_BLEND, 3);
        GL30.glDisablei(GL30.GL_BLEND, 3);
        GL30.glUniform1i(u.capture, 1);
        GL30.glUniform2f(u.sourceSize, main.f_83915_, main.f_83916_);
        GL30.glUniform2f(u.jitter, TemporalUpscaler.sdkJitterX(), TemporalUpscaler.sdkJitterY());
        // Shaders with per-entity previous vertices get their history uniforms from
        // EntityGeometryHistory; all others get the frame-wide history flag, previous transform,
        // plant time and camera delta.
        if (shader != null && u.entityVertices >= 0) {
            EntityGeometryHistory.bind(shader, u.matrix, u.history, u.previousCount,
                    u.entityVertices, u.previousJitter);
        } else {
            GL30.glUniform1i(u.history, TemporalUpscaler.sdkHistoryValid() ? 1 : 0);
            GL30.glUniform2f(u.previousJitter, 0.0f, 0.0f);
            matrix(u.matrix, previousTransform);
            GL30.glUniform1f(u.plantTime, previousPlantTime);
            GL30.glUniform3f(u.cameraDelta, cameraDelta.x, cameraDelta.y, cameraDelta.z);
        }
        wrote = true;
    }

    /**
     * Undoes the changes made by beforeProgram. The current draw framebuffer and program are saved
     * first and restored at the end, so callers see no binding change.
     */
    public static void endProgram() {
        if (attached == 0) return;
        int draw = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int program = GL30.glGetInteger(GL30.GL_CURRENT_PROGRAM);
        Locations u = attachedLocations;
        // Clear the capture flag on the program that was bound when the output was attached.
        if (u != null && GL30.glIsProgram(previousProgram)) {
            if (program != previousProgram) GL30.glUseProgram(previousProgram);
            GL30.glUniform1i(u.capture, 0);
            if (program != previousProgram) GL30.glUseProgram(program);
        }
        // Binds the attached framebuffer before detaching and restoring draw buffers, because both
        // calls act on the bound draw framebuffer, which may have changed since attach.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, attached);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT3,
                GL30.GL_TEXTURE_2D, 0, 0);
        if (previousBlend) GL30.glEnablei(GL30.GL_BLEND, 3);
        else GL30.glDisablei(GL30.GL_BLEND, 3);
        GL30.glDrawBuffers(previousDraws);
        attached = 0;
        attachedLocations = null;
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        EntityGeometryHistory.unbind();
    }

    /**
     * Ends the frame's recording; history entries are trimmed against the current frame number.
     */
    public static void finish() {
        endProgram();
        recording = false;
        EntityGeometryHistory.trim(frame);
    }

    /**
     * Full teardown: the draw-buffer limit and the location cache are cleared, so both are queried
     * again after the next begin.
     */
    public static void release() {
        endProgram();
        recording = false;
        prepared = false;
        main = null;
        releaseTarget();
        EntityGeometryHistory.clear();
        locations.clear();
        maxDrawBuffers = 0;
    }

    private static void releaseTarget() {
        if (target != null) target.m_83930_();
        target = null;
    }

    private static int location(int program, String name) {
        return GL30.glGetUniformLocation(program, name);
    }

    /**
     * Uploads the matrix in column-major order from stack memory; a -1 location is skipped before
     * any allocation.
     */
    static void matrix(int uniform, Matrix4f value) {
        if (uniform < 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL30.glUniformMatrix4fv(uniform, false, value.get(stack.mallocFloat(16)));
        }
    }
}
