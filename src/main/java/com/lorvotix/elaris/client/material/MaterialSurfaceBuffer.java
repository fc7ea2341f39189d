/*
 * Routes extra fragment outputs of the main draw framebuffer into off-screen targets, so shader
 * programs declaring ElarisSurfaceNormal at output location 1 and, when a reflection target
 * exists, ElarisSurfaceReflection at location 2 write surface data alongside scene colour.
 * beginFrame runs once per frame before any capture: it resets per-frame flags, asks for a shader
 * rebuild when the wanted outputs change, and (re)allocates targets matching the main target's
 * size. beginCapture then attaches the targets around eligible draws, endCapture detaches them and
 * restores the saved draw buffer, and release frees everything. All state is static, and
 * allocationFailed persists across frames until release clears it.
 */
package com.lorvotix.elaris.client.material;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.EffectQualityFallback;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuCutoutPrepass;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;

import java.util.Objects;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

public final class MaterialSurfaceBuffer {
	private static EffectTarget normal, reflection;
	private static int attachedFramebuffer, previousDraw;
	private static boolean cleared, ready, blocked, allocationFailed;
	private static Boolean lastCaptureRequested, lastReflectionRequested;
	private static GLCapabilities capabilities;
	private static int drawBufferLimit, attachmentLimit;
	/**
	 * Per-frame cache of whether a program declares the expected output locations, emptied in
	 * beginFrame.
	 */
	private static final Int2BooleanOpenHashMap capturePrograms = new Int2BooleanOpenHashMap();
	private static final int[] CAPTURE_OUTPUTS = { GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1, GL30.GL_COLOR_ATTACHMENT2 };
	private static final int[] NORMAL_OUTPUTS = { GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1 };
	private static final float[] ZERO = { 0F, 0F, 0F, 0F };

	private MaterialSurfaceBuffer() {}

	public static boolean requested() {
		return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.materialSsrEnabled)
				&& PbrMaterialResources.enabled()
				&& !EffectQualityFallback.disabled(EffectQualityFallback.Feature.SSR);
	}

	/**
	 * Capture is also needed without SSR when GTAO is enabled and its effective quality is above
	 * MINIMUM, in which case only the normal target is written.
	 */
	public static boolean captureRequested() {
		return requested()
			|| (PbrMaterialResources.enabled()
				&& ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.gtaoEnabled)
				&& !EffectQualityFallback.disabled(EffectQualityFallback.Feature.GTAO)
				&& EffectQualityFallback.effective(EffectQualityFallback.Feature.GTAO, ElarisConfig.CLIENT.gtaoQuality.get()) != ElarisConfig.EffectQuality.MINIMUM);
	}

	public static boolean ready() {
		return ready && normal != null && reflection != null;
	}

	public static boolean normalsReady() {
		return ready && normal != null;
	}

	/**
	 * A zero attachedFramebuffer means nothing is attached, so framebuffer 0 never reports as
	 * capturing.
	 */
	public static boolean capturing(int framebuffer) {
		return attachedFramebuffer != 0 && attachedFramebuffer == framebuffer;
	}

	public static int normals() {
		return normal == null ? 0 : normal.m_83975_();
	}

	public static int reflection() {
		return reflection == null ? 0 : reflection.m_83975_();
	}

	public static void beginFrame() {
		endCapture();
		blocked = false;
		ready = false;
		cleared = false;
		capturePrograms.clear();
		boolean capture = captureRequested();
		boolean needReflection = requested();
		// The first frame only records the flags, because lastCaptureRequested starts null; later,
		// turning SSR on while GTAO keeps capture on still triggers a rebuild through the
		// reflection flag.
		if(lastCaptureRequested != null && (capture != lastCaptureRequested || !Objects.equals(lastReflectionRequested, needReflection))) ElarisShaderFallbackState.requestRebuild();
		lastCaptureRequested = capture;
		lastReflectionRequested = needReflection;
		if(!capture) {
			release();
			return;
		}
		// allocationFailed blocks capture every frame until release runs, which happens once
		// capture stops being requested.
		if(allocationFailed) {
			blocked = true;
			return;
		}
		// Existing targets are kept here; ready stays false, so readers see no data this frame.
		if(!PbrMaterialResources.ready()) return;
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		try {
			// release() also frees the reflection target, so a size change makes the allocation
			// below reallocate it too.
			if(normal == null || normal.f_83915_ != main.f_83915_ || normal.f_83916_ != main.f_83916_) {
				release();
				normal = new EffectTarget(main.f_83915_, main.f_83916_, GL30.GL_RGBA16F, GL11.GL_RGBA);
			}
			if(needReflection && reflection == null) reflection = new EffectTarget(main.f_83915_, main.f_83916_, GL11.GL_RGBA8, GL11.GL_RGBA);
			if(!needReflection && reflection != null) {
				reflection.m_83930_();
				reflection = null;
			}
		} catch(RuntimeException error) {
			release();
			allocationFailed = true;
			blocked = true;
			LogUtils.getLogger().warn("PBR reflection buffer unavailable; retaining ordinary PBR", error);
		} finally {
			// Runs on success and failure alike.
			main.m_83947_(true);
		}
	}

	public static void beginCapture() {
		if(!captureRequested() || !PbrMaterialResources.ready() || blocked || ElarisShaderFallbackState.terrainShaderDisabled
				|| PlanarReflectionManager.isRenderingWorldPass()
				|| ElarisEngine.isAnyShadowCapturePass()
				|| CelestiaShadowEngine.get().isRebuildingShadowMap()
				|| GpuCutoutPrepass.isDepthPrepass()
				|| attachedFramebuffer != 0) return;
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		int draw = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int read = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int program = GL30.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		// Only draws into the main target's framebuffer are captured.
		if(draw != main.f_83920_) return;
		if(!capturePrograms.containsKey(program))
			capturePrograms.put(program, GL30.glGetFragDataLocation(program, "ElarisSurfaceNormal") == 1
				&& (reflection == null || GL30.glGetFragDataLocation(program, "ElarisSurfaceReflection") == 2));
		if(!capturePrograms.get(program)) return;
		GLCapabilities currentCapabilities = GL.getCapabilities();
		if(capabilities != currentCapabilities) {
			capabilities = currentCapabilities;
			drawBufferLimit = GL30.glGetInteger(GL30.GL_MAX_DRAW_BUFFERS);
			attachmentLimit = GL30.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
		}
		// Two outputs for colour and normals, three when reflections are also written.
		int outputs = reflection == null ? 2 : 3;
		if(drawBufferLimit < outputs || attachmentLimit < outputs) {
			blocked = true;
			return;
		}
		// Give up if something else already occupies the extra colour attachments or draw buffers
		for(int i = 1; i < 3; i++)
			if(GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != 0) {
				blocked = true;
				return;
			}
		// Any draw buffer past index 0 that is not GL_NONE means another pass already uses extra
		// outputs.
		for(int i = 1; i < drawBufferLimit; i++) if(GL30.glGetInteger(GL30.GL_DRAW_BUFFER0 + i) != 0) {
			blocked = true;
			return;
		}
		// Saved so endCapture can restore the single original draw buffer.
		previousDraw = GL30.glGetInteger(GL30.GL_DRAW_BUFFER0);
		try {
			// The main target may have been resized since beginFrame; capture is skipped until the
			// next frame reallocates, and the finally block still restores bindings.
			if(normal == null || normal.f_83915_ != main.f_83915_ || normal.f_83916_ != main.f_83916_) return;
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, normals(), 0);
			// With no reflection target reflection() returns 0, which leaves attachment 2 empty.
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT2, GL11.GL_TEXTURE_2D, reflection(), 0);
			// Set before the status check so endCapture can detach the textures if the framebuffer
			// is incomplete.
			attachedFramebuffer = draw;
			if(GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
				blocked = true;
				endCapture();
				return;
			}
			GL30.glDrawBuffers(reflection == null ? NORMAL_OUTPUTS : CAPTURE_OUTPUTS);
			if(!cleared) {
				// Clear the capture targets once per frame, ignoring any active scissor
				boolean scissor = GL30.glIsEnabled(GL30.GL_SCISSOR_TEST);
				if(scissor) GL30.glDisable(GL30.GL_SCISSOR_TEST);
				try {
					// Draw buffer indices 1 and 2 map to attachments 1 and 2 through the
					// glDrawBuffers call above.
					GL30.glClearBufferfv(GL30.GL_COLOR, 1, ZERO);
					if(reflection != null) GL30.glClearBufferfv(GL30.GL_COLOR, 2, ZERO);
					cleared = true;
				} finally {
					if(scissor) GL30.glEnable(GL30.GL_SCISSOR_TEST);
				}
			}
			// ready is only set after a complete attach, so normalsReady stays false for frames
			// where every draw was skipped.
			ready = true;
		} finally {
			// Both bindings are restored after an early return as well; draw was the binding
			// already present on entry.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
		}
	}

	public static void endCapture() {
		if(attachedFramebuffer == 0) return;
		int previous = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, attachedFramebuffer);
		GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, 0, 0);
		GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT2, GL11.GL_TEXTURE_2D, 0, 0);
		// Resets to the single saved draw buffer, dropping the extra outputs so later draws into
		// this framebuffer write colour only.
		GL30.glDrawBuffer(previousDraw);
		attachedFramebuffer = 0;
		// Returns to whatever framebuffer was bound when endCapture was called, not necessarily
		// the one detached.
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
	}

	/**
	 * Detaches first, because freeing the textures while they are still attached would leave the
	 * main framebuffer pointing at them; clearing allocationFailed lets the next requested frame
	 * try allocation again.
	 */
	public static void release() {
		endCapture();
		if(normal != null) normal.m_83930_();
		if(reflection != null) reflection.m_83930_();
		reflection = null;
		normal = null;
		allocationFailed = false;
		ready = false;
	}
}
