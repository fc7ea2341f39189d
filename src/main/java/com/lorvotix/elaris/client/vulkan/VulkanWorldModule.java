/*
 * Decides on each render-thread frame whether the temporal upscale runs through a Vulkan bridge or
 * is left to OpenGL. `beginFrame` and `resolve` call `updateRequest`, which compares the config
 * against the last applied request and resets all resources when it changes. `resolve` gets frame
 * data from the temporal upscaler, opens or pools a bridge, and runs prepare and present callbacks
 * through it. It returns false on every bypass or failure. `fail` and `releaseResources` share the
 * static bridge, pool and status fields, which the UI getters read for tooltips and status lines.
 */
package com.lorvotix.elaris.client.vulkan;

import com.lorvotix.elaris.client.pipeline.PostEffectPipeline;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalUpscaler;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/** Render-thread coordinator for the optional temporal Vulkan SDK module.
 * Failures release resources and return false so the OpenGL pipeline runs unchanged. */
public final class VulkanWorldModule {
    /**
     * OFF means not requested and WAITING means requested but nothing presented yet. READY means
     * the last resolve presented through Vulkan, and BYPASSED means a frame was skipped for resize
     * or queue budget. UNSUPPORTED and FAILED both stop further attempts until the request
     * changes.
     */
    public enum State { OFF, WAITING, READY, BYPASSED, UNSUPPORTED, FAILED }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Bridge in use, either opened directly or taken from `sizePool`; it is null after any
     * release.
     */
    private static VulkanUpscaleBridge bridge;
    private static VulkanBridgePool sizePool;
    private static boolean pipelinedActive;
    private static boolean activeThisFrame;
    /**
     * Status fields are volatile so that readers outside the render thread see the latest values;
     * the render thread alone writes them.
     */
    private static volatile State state = State.OFF;
    private static volatile String reason = "";
    private static volatile String detail = "";
    private static volatile String deviceName = "";
    /**
     * Last request applied by `updateRequest`, compared as a whole each frame to detect a change
     * of setting.
     */
    private static boolean requested;
    private static VulkanUpscaler requestedBackend = VulkanUpscaler.FSR31;
    private static DlssModel requestedModel = DlssModel.TRANSFORMER_K;
    /**
     * Per-frame bypass key, reset to waiting in `beginFrame` and overwritten by whichever bypass
     * path is taken.
     */
    private static String frameStatusKey = "elaris.renderer.bypass.waiting";

    public static String frameStatusKey() {
        // A stored failure reason takes priority over the per-frame bypass key.
        return !reason.isEmpty() ? "elaris.vulkan.failure." + reason : frameStatusKey;
    }

    public static Component frameStatus() {
        MutableComponent status = Component.m_237115_(frameStatusKey());
        if (!reason.isEmpty() && !detail.isEmpty()) {
            String message = detail.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
            // Caps the shown detail at 240 characters. For example, a 300-character message keeps
            // 237 characters plus "...".
            if (message.length() > 240) {
                message = message.substring(0, 237) + "...";
            }
            status.m_130946_("\n").m_7220_(Component.m_237113_(message));
        }
        return status;
    }

    public static String activeApi() {
        // Reports Vulkan only when this frame was actually presented by the bridge, not merely
        // requested.
        return activeThisFrame && isRequested() ? "Vulkan" : "OpenGL";
    }

    private VulkanWorldModule() {}

    public static State state() {
        if (!isRequested()) return State.OFF;
        // Before the first resolve, the stored OFF is reported as WAITING while the module is
        // requested.
        return state == State.OFF ? State.WAITING : state;
    }

    public static Component statusTooltip() {
        MutableComponent tooltip = Component.m_237115_("desc.elaris.experimental_vulkan_status")
                .m_130946_("\n")
                .m_7220_(Component.m_237115_("elaris.vulkan.state." + state().name().toLowerCase(Locale.ROOT)));
        if (!deviceName.isEmpty()) {
            tooltip.m_130946_("\n").m_7220_(Component.m_237110_("elaris.vulkan.device", deviceName));
        }
        if (!reason.isEmpty()) {
            tooltip.m_130946_("\n").m_7220_(Component.m_237115_("elaris.vulkan.failure." + reason));
        }
        // Timing lines are appended as plain text, and only while a bridge is held.
        if (bridge != null && !bridge.timingSummary().isEmpty()) {
            tooltip.m_130946_("\n").m_130946_(bridge.timingSummary());
        }
        if (!detail.isEmpty()) {
            tooltip.m_130946_("\n").m_7220_(Component.m_237110_("elaris.vulkan.detail", detail));
        }
        return tooltip;
    }

    public static void onConfigChanged() {
        // Reschedules itself onto the render thread because `releaseResources` asserts it is on
        // that thread.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(VulkanWorldModule::onConfigChanged);
            return;
        }
        releaseResources();
        state = State.OFF;
        deviceName = "";
        detail = "";
        reason = "";
        // Forcing `requested` to false makes the next `updateRequest` treat an enabled module as
        // newly requested, which runs the support check again.
        requested = false;
        updateRequest();
    }

    public static boolean isSdkRequested() {
        // UNSUPPORTED and FAILED are sticky: once set, the SDK is skipped until a setting change
        // resets the state.
        return isRequested()
                && SpatialSuperResolution.isEnabled() && SpatialSuperResolution.mode().isTemporal()
                && state != State.UNSUPPORTED && state != State.FAILED;
    }

    public static void beginFrame() {
        updateRequest();
        // Clears the per-frame flag so that the API and path getters report OpenGL unless this
        // frame's resolve succeeds.
        activeThisFrame = false;
        frameStatusKey = "elaris.renderer.bypass.waiting";
    }

    public static String activePath() {
        if (activeThisFrame && isRequested() && bridge != null) {
            return "Vulkan / " + bridge.backend().label();
        }
        return isRequested() && (state == State.UNSUPPORTED || state == State.FAILED)
                ? "OpenGL (Vulkan fallback)" : "OpenGL";
    }

    /**
     * Returns true only when the Vulkan bridge presented into `destination`. On false the caller
     * keeps the OpenGL path, and the temporal history is invalidated on bypass paths.
     */
    public static boolean resolve(RenderTarget source, RenderTarget destination) {
        RenderSystem.assertOnRenderThread();
        updateRequest();
        if (!isSdkRequested() || !TemporalUpscaler.isPrepared()) {
            return false;
        }
        VulkanFrameData frame;
        try {
            frame = TemporalUpscaler.sdkFrame(source, destination);
        } catch (IllegalArgumentException unreadyCamera) {
            // The camera state for this frame is not ready yet.
            frameStatusKey = "elaris.renderer.bypass.camera";
            TemporalUpscaler.invalidate();
            return false;
        }
        try {
            if (!VulkanFrameRenderer.available()) {
                throw new IllegalStateException("Vulkan frame preparation shaders are unavailable");
            }
            // Pipelining is turned off whenever the frame generation option is enabled.
            pipelinedActive = ElarisConfig.CLIENT.vulkanPipelined.get()
                    && !ElarisConfig.CLIENT.essFgEnabled.get();
            // The per-size bridge pool is used only when the renderer string looks like a discrete
            // GPU.
            boolean cache = ElarisConfig.CLIENT.vulkanCacheSizes.get() && isDiscreteGpu();
            if (cache) {
                // The pool is built once with the backend, model and pipelining values in effect
                // at that moment, and is replaced only after a release.
                if (sizePool == null) {
                    sizePool = new VulkanBridgePool(ElarisConfig.CLIENT.vulkanUpscaler.get(),
                            ElarisConfig.CLIENT.dlssModel.get(), pipelinedActive);
                }
                bridge = sizePool.acquire(frame, System.nanoTime());
                // A null bridge from the pool skips this frame as a resize bypass instead of
                // treating it as a failure.
                if (bridge == null) {
                    state = State.BYPASSED;
                    frameStatusKey = "elaris.renderer.bypass.resize";
                    TemporalUpscaler.invalidate();
                    return false;
                }
            } else if (bridge == null) {
                bridge = VulkanUpscaleBridge.open(ElarisConfig.CLIENT.vulkanUpscaler.get(),
                        ElarisConfig.CLIENT.dlssModel.get());
                if (pipelinedActive) {
                    bridge.enablePipelining();
                }
                LOGGER.info("Elaris Vulkan SDK processing initialized on {}", bridge.deviceName());
            }
            deviceName = bridge.deviceName();
            // Captures this frame's bridge for the present callback, which needs an effectively
            // final reference.
            VulkanUpscaleBridge selected = bridge;
            if (ElarisConfig.CLIENT.vulkanLimitQueueWait.get()) {
                boolean ready = bridge.upscaleWithQueueBudget(frame,
                        images -> VulkanFrameRenderer.prepare(images, source),
                        images -> VulkanFrameRenderer.present(images, source, destination, selected.backend(),
                                pipelinedActive ? selected.presentedFrame() : null),
                        Math.round(ElarisConfig.CLIENT.vulkanQueueWaitMs.get() * 1_000_000d));
                if (!ready) {
                    // The queue wait exceeded the budget; this frame falls back to OpenGL.
                    state = State.BYPASSED;
                    frameStatusKey = "elaris.renderer.bypass.queue_budget";
                    TemporalUpscaler.invalidate();
                    return false;
                }
            } else {
                bridge.upscaleSelected(frame, images -> VulkanFrameRenderer.prepare(images, source),
                        images -> VulkanFrameRenderer.present(images, source, destination, selected.backend(),
                                pipelinedActive ? selected.presentedFrame() : null));
            }
            // Only reached after a successful present.
            TemporalUpscaler.completeSdkFrame();
            // The Vulkan path has presented the frame; drop the pending deferred tonemap.
            PostEffectPipeline.clearDeferredTonemap();
            activeThisFrame = true;
            state = State.READY;
            return true;
        } catch (VulkanInteropBridge.UnsupportedInteropException exception) {
            fail(State.UNSUPPORTED, exception.reason(), exception);
        } catch (LinkageError exception) {
            fail(State.FAILED, "loader", exception);
        } catch (RuntimeException exception) {
            fail(State.FAILED, "runtime", exception);
        }
        return false;
    }

    private static boolean isRequested() {
        // All four settings must agree: the config is loaded, the mod is enabled, experimental
        // mode is on, and a Vulkan upscaler method is chosen.
        return ElarisConfig.CLIENT_SPEC.isLoaded()
                && ElarisConfig.isEnabled()
                && ElarisConfig.isAdvancedExperimentalModeEnabled()
                && ElarisConfig.getUpscalerMethod().isVulkan();
    }

    private static void updateRequest() {
        boolean next = isRequested();
        VulkanUpscaler nextBackend = next ? ElarisConfig.CLIENT.vulkanUpscaler.get() : VulkanUpscaler.FSR31;
        // The model only matters for DLSS, so other backends use a fixed model and a changed DLSS
        // model alone does not reset them.
        DlssModel nextModel = nextBackend == VulkanUpscaler.DLSS ? ElarisConfig.CLIENT.dlssModel.get()
                : DlssModel.TRANSFORMER_K;
        if (next == requested && nextBackend == requestedBackend && nextModel == requestedModel) {
            return;
        }
        // Any change of setting drops the bridges and temporal history and clears the previous
        // device, detail and reason.
        releaseResources();
        TemporalUpscaler.invalidate();
        requested = next;
        requestedBackend = nextBackend;
        requestedModel = nextModel;
        deviceName = "";
        detail = "";
        reason = "";
        state = next ? State.WAITING : State.OFF;
        if (next) {
            // A non-empty reason from the support check marks the backend UNSUPPORTED at once, so
            // `isSdkRequested` stays false.
            String unavailable = UpscalerSupport.unavailableReason(nextBackend);
            if (!unavailable.isEmpty()) {
                state = State.UNSUPPORTED;
                reason = unavailable;
            }
        }
    }

    private static void fail(State failureState, String failureReason, Throwable error) {
        // The bridge is told about the failure before `releaseResources` clears the field.
        if (bridge != null) {
            bridge.noteFailure(error);
        }
        releaseResources();
        state = failureState;
        reason = failureReason;
        // Uses the exception's class name when it has no message, so the detail is never null.
        detail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        LOGGER.warn("Elaris Vulkan bridge unavailable ({}); using normal OpenGL rendering: {}", reason, detail);
    }

    /** Vulkan queue wait in milliseconds reported by the current bridge, or 0 without one. */
    public static double queueWaitMs() {
        return bridge == null ? 0.0 : bridge.queueWaitMs();
    }

    /** Frames skipped because the queue exceeded the configured wait budget. */
    public static long queueBypasses() {
        return bridge == null ? 0 : bridge.queueBypasses();
    }

    /** Whether the current frame ran through the pipelined Vulkan path. */
    public static boolean pipelined() {
        return activeThisFrame && pipelinedActive;
    }

    /** Number of frame sizes currently cached by the bridge pool. */
    public static int cachedSizes() {
        return sizePool == null ? 0 : sizePool.sizeCount();
    }

    /** Render thread only: guesses from the OpenGL renderer string whether the GPU is discrete. */
    private static boolean isDiscreteGpu() {
        String renderer = GL11.glGetString(GL11.GL_RENDERER);
        if (renderer == null) {
            return false;
        }
        renderer = renderer.toLowerCase(Locale.ROOT);
        // Matches substrings on the lowercased renderer string; a null string counts as not
        // discrete.
        return renderer.contains("geforce") || renderer.contains("radeon rx")
                || renderer.contains("arc");
    }

    public static void releaseResources() {
        RenderSystem.assertOnRenderThread();
        VulkanUpscaleBridge current = bridge;
        activeThisFrame = false;
        // Fields are cleared before closing, so nothing reaches a bridge that is partly closed,
        // even if the close throws.
        bridge = null;
        VulkanBridgePool pool = sizePool;
        sizePool = null;
        pipelinedActive = false;
        // When a size pool exists only the pool is closed; the bridge is closed directly only when
        // there is no pool.
        if (pool != null) {
            try {
                pool.close();
            } catch (RuntimeException | LinkageError cleanupFailure) {
                LOGGER.warn("Failed to finish Vulkan size cache cleanup", cleanupFailure);
            }
        } else if (current != null) {
            try {
                current.close();
            } catch (RuntimeException | LinkageError cleanupFailure) {
                LOGGER.warn("Failed to finish Vulkan bridge cleanup", cleanupFailure);
            }
        }
        // Only READY is downgraded, so UNSUPPORTED, FAILED and BYPASSED stay visible after
        // cleanup.
        if (state == State.READY) {
            state = requested ? State.WAITING : State.OFF;
        }
    }
}
