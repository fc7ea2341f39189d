/*
 * Runs an upscaler on Vulkan for frames drawn in OpenGL, sharing six images (color, depth, motion,
 * two masks and the output) between the two APIs. On each call, GL code writes the inputs through
 * an InputWriter. A GL semaphore signal then hands the images to a Vulkan command buffer, which
 * acquires them, dispatches the native SDK and releases them. A Vulkan semaphore hands them back
 * so an OutputReader can read the result. Command buffers, fences and timestamp queries rotate
 * through a ring of slots, and an optional second image set lets the previous frame's result be
 * shown while the current one is processed. All calls that touch GPU state come from the creating
 * thread; images are allocated on the first upscale and rebuilt when sizes change, and close waits
 * for or quarantines pending GPU work before freeing it.
 */
package com.lorvotix.elaris.client.vulkan;

import static com.lorvotix.elaris.client.vulkan.VulkanDeviceContext.check;
import static com.lorvotix.elaris.client.vulkan.VulkanDeviceContext.checkGl;
import static org.lwjgl.opengl.ARBTimerQuery.GL_TIMESTAMP;
import static org.lwjgl.opengl.ARBTimerQuery.glGetQueryObjectui64;
import static org.lwjgl.opengl.ARBTimerQuery.glQueryCounter;
import static org.lwjgl.opengl.EXTSemaphore.GL_LAYOUT_GENERAL_EXT;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK11.VK_QUEUE_FAMILY_EXTERNAL;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.opengl.EXTSemaphore;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;

public final class VulkanUpscaleBridge implements AutoCloseable {
    /**
     * Size of the command ring: one command buffer, fence, four GL timer queries and two Vulkan
     * timestamps per slot, so the query pool holds SLOTS * 2 entries. Every slot is allocated
     * regardless of backend.
     */
    private static final int SLOTS = 8;
    /**
     * The FSR31 backend rotates only through the first FSR_SLOTS slots (see the slot advance in
     * upscale), so at most three of its submissions are in flight; other backends use all eight.
     */
    private static final int FSR_SLOTS = 3;

    /**
     * GL object names given to the writer and reader. framebuffer draws into color, depth, motion,
     * reactive and, for FSR31, transparency as attachments 0 to 4; for other backends transparency
     * repeats the reactive texture. outputFramebuffer and output are the output-sized image.
     */
    public record Images(int framebuffer, int color, int depth, int motion, int reactive, int transparency,
                         int outputFramebuffer, int output) {}

    /**
     * Called once per accepted frame while the images are owned by GL, just before they are
     * released to Vulkan.
     */
    @FunctionalInterface
    public interface InputWriter { void write(Images images); }
    /**
     * Called once per accepted frame after GL has waited on the Vulkan-to-GL semaphore of the set
     * being shown, so output holds a finished result.
     */
    @FunctionalInterface
    public interface OutputReader { void read(Images images); }

    /**
     * Thread that created the bridge; assertOwner and close reject calls from any other thread.
     */
    private final Thread owner = Thread.currentThread();
    private VulkanDeviceContext context;
    private VulkanUpscaler backend;
    private DlssModel dlssModel;
    private VulkanExternalSync sync;
    private VulkanExternalSync primarySync;
    private VulkanSharedImage[] images;
    /**
     * Per-slot state indexed by slot: submitted marks a fence that may still be pending, timed
     * marks a slot whose queries were written, and glCompletion holds a GL fence sync placed after
     * the output read, which isIdle polls.
     */
    private final VkCommandBuffer[] commands = new VkCommandBuffer[SLOTS];
    private final long[] fences = new long[SLOTS];
    /**
     * Four GL timestamp queries per slot: before and after the input write, before and after the
     * output read. They are generated the first time the slot is timed.
     */
    private final int[][] glTimers = new int[SLOTS][4];
    private final boolean[] submitted = new boolean[SLOTS];
    private final boolean[] timed = new boolean[SLOTS];
    private final long[] glCompletion = new long[SLOTS];
    /**
     * Counts frames that reached the timing decision; every sixteenth one is timed unless
     * profiling is forced.
     */
    private long acceptedFrames;
    /**
     * Upper bound for vkWaitForFences when a busy slot is waited on; only upscaleWithQueueBudget
     * changes it, and it restores the old value afterwards.
     */
    private long waitBudgetNanos = 1_000_000_000L;
    private long lastQueueWaitNanos;
    private long queueBypasses;
    private long commandPool;
    private long queries;
    private long sdk;
    private int iw;
    private int ih;
    private int ow;
    private int oh;
    private int slot;
    /**
     * Forces a history reset in the next dispatch. It is set on allocation, on a skipped frame and
     * by resetHistory, and cleared after a successful submit.
     */
    private boolean reset = true;
    private boolean closed;
    /**
     * True while GL work has been issued that no fence covers yet, such as allocation or a frame
     * that threw midway; isIdle then reports busy and finish waits even without a command pool.
     */
    private boolean untrackedGlWork;
    private boolean deviceLost;
    /**
     * Nanoseconds per Vulkan timestamp tick, read from the device limits in open.
     */
    private float timestampPeriod;
    /**
     * Running averages in milliseconds, fed by collectTimings; samples counts updates and is
     * zeroed when resources are rebuilt.
     */
    private double prepareMs;
    private double processMs;
    private double presentMs;
    private double totalMs;
    private int samples;
    private Images publicImages;
    /**
     * Marks the device lost when a failure message carries result code -4. deviceLost makes finish
     * return without waiting and stops cleanup from touching GL objects.
     */
    public void noteFailure(Throwable t) {
        var msg = t.getMessage();
        if (msg != null && (msg.contains("VkResult -4") || msg.contains("Vulkan error -4"))) deviceLost = true;
    }

    /**
     * One set of shared images with its semaphore pair. awaiting is true from submission until GL
     * has waited on the set's Vulkan-to-GL semaphore; frame and commandSlot remember what the set
     * last carried, so a delayed presentation can report and time it.
     */
    private static final class FrameSet { VulkanSharedImage[] images; VulkanExternalSync sync; Images publicImages; VulkanFrameData frame; int commandSlot; boolean awaiting; }


    /**
     * Index 0 is always allocated; index 1 only when pipelining, with its own semaphore pair.
     */
    private final FrameSet[] frameSets = new FrameSet[2];
    /**
     * Set submitted on the previous call; under pipelining it is the one shown next. It is null
     * after allocation or a history reset, which makes a frame show its own result.
     */
    private FrameSet lastResult;

    /**
     * images, sync and publicImages always mirror one set; barriers, textures and layouts read
     * them, so a set must be activated before its commands or semaphore calls are built.
     */
    private void activate(FrameSet frameSet) { images = frameSet.images; sync = frameSet.sync; publicImages = frameSet.publicImages; }

    public static VulkanUpscaleBridge open() { return open(VulkanUpscaler.FSR31); }
    public static VulkanUpscaleBridge open(VulkanUpscaler backend) { return open(backend, DlssModel.TRANSFORMER_K); }
/**
 * Checks support and prepares the native SDK before creating the device context and the primary
 * semaphore pair; images and the SDK instance wait for the first upscale. If any step throws, the
 * half-built bridge is closed, a failure during that close is attached as suppressed, and the
 * original error is rethrown.
 */
public static VulkanUpscaleBridge open(VulkanUpscaler backend, DlssModel model) {
        UpscalerSupport.require(backend);
        VulkanNativeSdk.prepare(backend);
        VulkanUpscaleBridge bridge = new VulkanUpscaleBridge();
        bridge.backend = backend;
        bridge.dlssModel = model;
        try { bridge.context = VulkanDeviceContext.open(backend);
            bridge.sync = bridge.primarySync = new VulkanExternalSync(bridge.context);
            try (MemoryStack stack = stackPush()) {
                var properties = VkPhysicalDeviceProperties.calloc(stack);
                vkGetPhysicalDeviceProperties(bridge.context.physicalDevice, properties);
                bridge.timestampPeriod = properties.limits().timestampPeriod();
            }
            return bridge;
        } catch (RuntimeException | LinkageError e) {
            try {
                bridge.close();
            } catch (RuntimeException | LinkageError suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    public String deviceName() { return context.deviceName; }
    public VulkanUpscaler backend() { return backend; }
    /**
     * Returns three zeros unless FSR31 is the backend and its SDK instance exists, which happens
     * only after the first upscale.
     */
    public long[] fsrViewCacheStats() { return backend == VulkanUpscaler.FSR31 && sdk != 0
            ? VulkanNativeSdk.fsrViewCacheStats(sdk) : new long[3]; }
    /**
     * Empty until the first timed slot has been collected.
     */
    public String timingSummary() {
        return samples == 0 ? "" : String.format(Locale.ROOT,
                "GPU: GL %.3f + Vulkan %.3f + GL %.3f ms; bridge %.3f ms", prepareMs, processMs, presentMs, totalMs);
    }

    /**
     * Sums image bytes over both frame sets, so enabling pipelining doubles it for the same sizes.
     */
    public long sharedBytes() {
        long total = 0;
        for (var frameSet : frameSets) if (frameSet != null && frameSet.images != null)
            for (var image : frameSet.images) if (image != null) total += image.bytes;
        return total;
    }

    /**
     * Returns false without waiting when the next slot's earlier submission is still running; the
     * frame is dropped and the next one resets history.
     */
    public boolean upscale(VulkanFrameData frame, InputWriter inputWriter, OutputReader outputReader) {
        return upscale(frame, inputWriter, outputReader, false);
    }

    /**
     * Waits on a busy slot up to the current budget instead of dropping at once; the boolean
     * result is discarded.
     */
    public void upscaleSelected(VulkanFrameData frame, InputWriter inputWriter, OutputReader outputReader) {
        upscale(frame, inputWriter, outputReader, true);
    }

    /**
     * The budget is clamped to 0 to 1 s for this call only and restored in finally. For example,
     * 5_000_000 allows a 5 ms wait; if the fence is still pending, the frame is skipped,
     * queueBypasses grows and false is returned. A negative value becomes 0, which only polls.
     */
    public boolean upscaleWithQueueBudget(VulkanFrameData frame, InputWriter inputWriter, OutputReader outputReader,
                                          long maxWaitNanos) {
        long previous = waitBudgetNanos;
        waitBudgetNanos = Math.max(0L, Math.min(1_000_000_000L, maxWaitNanos));
        try { return upscale(frame, inputWriter, outputReader, true); }
        finally { waitBudgetNanos = previous; }
    }

    /**
     * Duration of the last fence wait; unchanged on calls that did not need to wait.
     */
    public double queueWaitMs() { return lastQueueWaitNanos * 1.0e-6; }
    public long queueBypasses() { return queueBypasses; }

    /**
     * Runs one frame: reclaim the slot, write inputs in GL, record and submit the Vulkan dispatch,
     * then acquire and read a result in GL. The early returns come before any GL state is changed,
     * so the finally block covers only the part that changes it.
     */
    private boolean upscale(VulkanFrameData frame, InputWriter inputWriter, OutputReader outputReader,
                            boolean skipWhileBusy) {
        assertOwner();
        GlErrorBoundary.begin("SDK frame processing");
        // May rebuild everything and set slot to 1 when sizes differ from the last frame.
        ensureImages(frame);
        // Without pipelining set 0 is used every time; with it, the two sets alternate via
        // nextSet.
        var frameSet = frameSets[pipelined ? nextSet : 0];
        activate(frameSet);
        // A slot is reused only after its previous submission finished, because its command
        // buffer, fence and queries are rewritten. The flush pushes pending GL commands, including
        // semaphore signals the Vulkan work may wait on.
        if (submitted[slot]) { var status = vkGetFenceStatus(context.device, fences[slot]); if (status == VK_NOT_READY) { glFlush();
                if (!skipWhileBusy) {
                    reset = true;
                    return false;
                }
                long waitStarted = System.nanoTime();
                status = vkWaitForFences(context.device, fences[slot], true, waitBudgetNanos);
                lastQueueWaitNanos = System.nanoTime() - waitStarted;
                // A timeout under a budget below one second skips the frame; history is reset
                // because this frame's input never reaches the upscaler.
                if (status == VK_TIMEOUT && waitBudgetNanos < 1_000_000_000L) {
                    reset = true;
                    queueBypasses++;
                    return false;
                }
            }
            // Timings of the slot's previous use are collected only if its last GL timestamp is
            // ready, before the queries are overwritten below.
            check(status, "Read SDK submission fence"); if (timed[slot] && glGetQueryObjecti(glTimers[slot][3], GL_QUERY_RESULT_AVAILABLE) != 0) collectTimings(slot); }
        // The increment sits after the property check, so the counter moves only when profiling is
        // off. With it off, counter values 0, 16 and 32 are timed and 1 to 15 are not.
        timed[slot] = Boolean.getBoolean("elaris.profile") || acceptedFrames++ % 16 == 0;
        if (timed[slot] && glTimers[slot][0] == 0)
            for (int i = 0; i < 4; i++) glTimers[slot][i] = glGenQueries();
        // The slot's old GL completion fence belongs to a finished frame and is replaced after
        // this frame's read.
        if (glCompletion[slot] != 0) { GL32.glDeleteSync(glCompletion[slot]); glCompletion[slot] = 0; }
        // Bindings and the scissor and sRGB switches are saved here and restored in finally, even
        // when a callback or check throws.
        int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        boolean previousScissor = glIsEnabled(GL_SCISSOR_TEST);
        boolean previousSrgb = glIsEnabled(GL_FRAMEBUFFER_SRGB);
        try (MemoryStack stack = stackPush()) {
            // Disabled so writes and blits reach the whole image and no sRGB conversion is applied
            // to the linear data.
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_FRAMEBUFFER_SRGB);
            // Stays true if anything below throws, so isIdle and finish keep treating the GL side
            // as unfinished.
            untrackedGlWork = true;
            // A history reset under pipelining first makes GL wait on every set still awaiting its
            // result, so no image stays owned by Vulkan. lastResult is cleared so this frame's own
            // output is shown. A set awaiting here is never presented, so its slot's timings are
            // dropped. The current set is reactivated because acquire switched to the other one.
            if (pipelined && (frame.reset() || reset)) { for (var other : frameSets) if (other != null && other.awaiting) { acquire(stack, other); timed[other.commandSlot] = false; } lastResult = null; activate(frameSet); }
            // Timestamps 0 and 1 of this slot bracket the input write.
            if (timed[slot]) glQueryCounter(glTimers[slot][0], GL_TIMESTAMP);
            inputWriter.write(publicImages);
            if (timed[slot]) glQueryCounter(glTimers[slot][1], GL_TIMESTAMP);
            var commandBuffer = commands[slot];
            // Allowed because the pool was created with the reset-command-buffer flag and the
            // fence check above proved the buffer idle.
            check(vkResetCommandBuffer(commandBuffer, 0), "Reset SDK commands");
            check(vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default().flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)), "Begin SDK commands");
            // Each slot owns the query pair slot * 2 and slot * 2 + 1, so slot 2 uses queries 4
            // and 5; they are reset inside the buffer before use.
            if (timed[slot]) { vkCmdResetQueryPool(commandBuffer, queries, slot * 2, 2); vkCmdWriteTimestamp(commandBuffer, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, queries, slot * 2); }
            // Acquire barrier: takes every image from the external queue family, moving inputs
            // from GENERAL to the shader-read layout and the output to GENERAL with write access.
            vkCmdPipelineBarrier(commandBuffer, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, 0, null, null, barriers(stack, true, false));
            // Either the frame's own reset flag or a pending bridge reset clears the upscaler's
            // history.
            if (backend == VulkanUpscaler.FSR31)
                VulkanNativeSdk.dispatchFsr(sdk, commandBuffer.address(), images[0].image, images[1].image, images[2].image, images[3].image, images[4].image, images[5].image, frame.jitterX(), frame.jitterY(), frame.deltaMs(), frame.cameraNear(), frame.cameraFar(), frame.verticalFov(), frame.sharpness(), frame.reset() || reset);
            else VulkanNativeSdk.dispatchVendor(sdk, commandBuffer.address(), images[0].image, images[1].image, images[2].image, images[3].image, images[3].image, images[5].image, frame.jitterX(), frame.jitterY(), frame.deltaMs(), frame.reset() || reset);
            // Release barrier: hands every image back to the external queue family in GENERAL
            // layout, which matches the layout GL is given in layouts.
            vkCmdPipelineBarrier(commandBuffer, VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, 0, null, null, barriers(stack, false, false));
            if (timed[slot]) vkCmdWriteTimestamp(commandBuffer, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, queries, slot * 2 + 1);
            check(vkEndCommandBuffer(commandBuffer), "End SDK commands");
            var textures = textures(stack);
            var layouts = layouts(stack);
            // GL signals glToVk for the same textures, giving them up; the flush makes the signal
            // reach the GPU before the Vulkan submission that waits on it.
            EXTSemaphore.glSignalSemaphoreEXT(sync.glToVkObject, stack.mallocInt(0), textures, layouts); checkGl("Release SDK frame from OpenGL"); glFlush();
            // The fence was signaled by the slot's previous use (checked above) and must be
            // unsignaled before it is passed to vkQueueSubmit.
            check(vkResetFences(context.device, fences[slot]), "Reset SDK submission fence");
            // The submission waits on GL's signal at the stages the backend's work first uses, and
            // signals vkToGl, which acquire waits on in GL.
            var submit = VkSubmitInfo.calloc(1, stack).sType$Default().waitSemaphoreCount(1).pWaitSemaphores(stack.longs(sync.glToVk)).pWaitDstStageMask(stack.ints(backend == VulkanUpscaler.FSR31 ? VK_PIPELINE_STAGE_DRAW_INDIRECT_BIT | VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT | VK_PIPELINE_STAGE_TRANSFER_BIT : VK_PIPELINE_STAGE_ALL_COMMANDS_BIT)).pCommandBuffers(stack.pointers(commandBuffer.address())).pSignalSemaphores(stack.longs(sync.vkToGl));
            check(vkQueueSubmit(context.queue, submit, fences[slot]), "Submit SDK frame");
            submitted[slot] = true;
            frameSet.awaiting = true;
            // Stored on the set so a delayed presentation can report this frame and time it in
            // this slot.
            frameSet.frame = frame;
            frameSet.commandSlot = slot;
            // With pipelining the previous frame's result is shown while this frame is still processed.
            var result = pipelined && lastResult != null ? lastResult : frameSet;
            // GL waits on the shown set's semaphore before reading it; acquire also activates that
            // set, so publicImages now point at the result being read.
            acquire(stack, result);
            presentedFrame = result.frame; presentationDelayed = result != frameSet;
            // Presentation timestamps 2 and 3 go to the slot that produced the shown result, so
            // one slot's four GL stamps describe one frame even when it is shown a call later.
            int displaySlot = result.commandSlot;
            if (timed[displaySlot]) glQueryCounter(glTimers[displaySlot][2], GL_TIMESTAMP);
            outputReader.read(publicImages);
            if (timed[displaySlot]) glQueryCounter(glTimers[displaySlot][3], GL_TIMESTAMP);
            if (glCompletion[displaySlot] != 0) GL32.glDeleteSync(glCompletion[displaySlot]);
            // Placed after the read so isIdle can tell when GL has finished with the result.
            glCompletion[displaySlot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            checkGl("Present SDK result before HUD");
            lastResult = frameSet;
            if (pipelined) nextSet = 1 - nextSet;
            // Restores the set submitted on this call, since acquire may have activated the other
            // one.
            activate(frameSet);
            untrackedGlWork = false;
            // Example: with FSR31, slot 2 goes to 0; with other backends, slot 7 goes to 0.
            slot = (slot + 1) % (backend == VulkanUpscaler.FSR31 ? FSR_SLOTS : SLOTS);
            reset = false;
            return true;
        } finally {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousDraw);
            if (previousScissor) glEnable(GL_SCISSOR_TEST); else glDisable(GL_SCISSOR_TEST);
            if (previousSrgb) glEnable(GL_FRAMEBUFFER_SRGB); else glDisable(GL_FRAMEBUFFER_SRGB);
        }
    }

    /**
     * Leaves frameSet active. If its result was already acquired, only the activation happens, so
     * one signal is never waited on twice.
     */
    private void acquire(MemoryStack stack, FrameSet frameSet) { activate(frameSet); if (!frameSet.awaiting) return; EXTSemaphore.glWaitSemaphoreEXT(sync.vkToGlObject, stack.mallocInt(0), textures(stack), layouts(stack)); checkGl("Acquire SDK result in OpenGL"); frameSet.awaiting = false; }

    /**
     * GL stamps are in nanoseconds: with stamps 0, 2_000_000, 5_000_000 and 6_000_000, prepare is
     * 2 ms, present 1 ms and bridge 6 ms. The first sample is taken as is; later ones move each
     * average 10 percent toward the new value, so an average of 2.0 ms and a new 3.0 ms give 2.1
     * ms.
     */
    private void collectTimings(int collectedSlot) {
        var queryResults = new long[4]; for (int i = 0; i < queryResults.length; i++) queryResults[i] = glGetQueryObjectui64(glTimers[collectedSlot][i], GL_QUERY_RESULT);
        double prepare = (queryResults[1] - queryResults[0]) * 1.0e-6;
        double present = (queryResults[3] - queryResults[2]) * 1.0e-6;
        double bridge = (queryResults[3] - queryResults[0]) * 1.0e-6;
        try (var stack = stackPush()) { var times = stack.mallocLong(2); check(vkGetQueryPoolResults(context.device, queries, collectedSlot * 2, 2, times, Long.BYTES, VK_QUERY_RESULT_64_BIT), "Read completed SDK timestamps");
            // The tick difference is masked to the device's valid timestamp bits, so a counter
            // wrap still gives a small positive span. With 36 bits, a start of 2^36 - 10 and an
            // end of 5 give 15 ticks, which timestampPeriod turns into nanoseconds.
            long mask = context.timestampBits >= 64 ? -1L : (1L << context.timestampBits) - 1L;
            double process = ((times.get(1) - times.get(0)) & mask) * timestampPeriod * 1.0e-6;
            double update = samples++ == 0 ? 1.0 : 0.1;
            prepareMs += (prepare - prepareMs) * update;
            processMs += (process - processMs) * update;
            presentMs += (present - presentMs) * update;
            totalMs += (bridge - totalMs) * update;
        }
    }

    /**
     * Rebuilds only when a size changed or nothing is allocated. The old resources are freed after
     * finish waits on both APIs; then set 0 is allocated and the SDK created. Each set's images go
     * through an initial barrier from UNDEFINED to GENERAL with a semaphore handoff, so GL starts
     * as owner.
     */
    private void ensureImages(VulkanFrameData frame) {
        if (images != null && iw == frame.inputWidth() && ih == frame.inputHeight() && ow == frame.outputWidth() && oh == frame.outputHeight()) return;
        // Only the output size is compared with the shared image limits.
        if (frame.outputWidth() > context.maxWidth || frame.outputHeight() > context.maxHeight) throw VulkanDeviceContext.unsupported("interop", "SDK output exceeds shared image limits");
        finish(); destroyResources(); untrackedGlWork = true; iw = frame.inputWidth(); ih = frame.inputHeight(); ow = frame.outputWidth(); oh = frame.outputHeight();
        int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D); int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING); int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        try (MemoryStack stack = stackPush()) { allocateSet(stack, 0, primarySync);
            sdk = backend == VulkanUpscaler.FSR31 ? VulkanNativeSdk.createFsr(context.physicalDevice.address(), context.device.address(), iw, ih, ow, oh) : VulkanNativeSdk.createVendor(backend.ordinal(), context.instance.address(), context.physicalDevice.address(), context.device.address(), iw, ih, ow, oh, dlssModel.preset());
            // The pool allows resetting single buffers, which upscale relies on; every slot gets
            // an unsignaled fence and the query pool two timestamps per slot.
            var handle = stack.mallocLong(1); check(vkCreateCommandPool(context.device, VkCommandPoolCreateInfo.calloc(stack).sType$Default().queueFamilyIndex(context.queueFamily).flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT), null, handle), "Create SDK command pool"); commandPool = handle.get(0);
            var buffers = stack.mallocPointer(SLOTS); check(vkAllocateCommandBuffers(context.device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default().commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(SLOTS), buffers), "Allocate SDK commands"); check(vkCreateQueryPool(context.device, VkQueryPoolCreateInfo.calloc(stack).sType$Default().queryType(VK_QUERY_TYPE_TIMESTAMP).queryCount(SLOTS * 2), null, handle), "Create SDK timestamps"); queries = handle.get(0);
            for (int i = 0; i < commands.length; i++) { commands[i] = new VkCommandBuffer(buffers.get(i), context.device); check(vkCreateFence(context.device, VkFenceCreateInfo.calloc(stack).sType$Default(), null, handle), "Create SDK fence"); fences[i] = handle.get(0); }
            // Slot 0's buffer records the initialization barrier, releasing the new images to the
            // external queue family; its submit signals vkToGl and GL waits on that, so GL holds
            // the images before the first frame.
            check(vkBeginCommandBuffer(commands[0], VkCommandBufferBeginInfo.calloc(stack).sType$Default()), "Begin SDK initialization");
            vkCmdPipelineBarrier(commands[0], VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, 0, null, null, barriers(stack, false, true));
            check(vkEndCommandBuffer(commands[0]), "End SDK initialization");
            check(vkQueueSubmit(context.queue, VkSubmitInfo.calloc(1, stack).sType$Default().pCommandBuffers(stack.pointers(commands[0].address())).pSignalSemaphores(stack.longs(sync.vkToGl)), fences[0]), "Initialize SDK images"); submitted[0] = true;
            // Draining the queue makes fence 0 and commands[0] reusable right away.
            check(vkQueueWaitIdle(context.queue), "Finish SDK image initialization");
            EXTSemaphore.glWaitSemaphoreEXT(sync.vkToGlObject, stack.mallocInt(0), textures(stack), layouts(stack)); glFlush();
            // The second set reuses commands[0] and fence 0 after a reset, with its own semaphore
            // pair; set 0 is activated again afterwards because allocateSet activates the new set.
            if (pipelined) { allocateSet(stack, 1, new VulkanExternalSync(context)); check(vkResetCommandBuffer(commands[0], 0), "Reset second image initialization");
                check(vkBeginCommandBuffer(commands[0], VkCommandBufferBeginInfo.calloc(stack).sType$Default()), "Begin second image initialization");
                vkCmdPipelineBarrier(commands[0], VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, 0, null, null, barriers(stack, false, true));
                check(vkEndCommandBuffer(commands[0]), "End second image initialization"); check(vkResetFences(context.device, fences[0]), "Reset second image fence");
                check(vkQueueSubmit(context.queue, VkSubmitInfo.calloc(1, stack).sType$Default().pCommandBuffers(stack.pointers(commands[0].address())).pSignalSemaphores(stack.longs(sync.vkToGl)), fences[0]), "Initialize second SDK images");
                check(vkQueueWaitIdle(context.queue), "Finish second image initialization");
                EXTSemaphore.glWaitSemaphoreEXT(sync.vkToGlObject, stack.mallocInt(0), textures(stack), layouts(stack)); glFlush(); activate(frameSets[0]); }
            // Slot 0 was used for initialization and is marked not submitted, so frames start at
            // slot 1; a history reset and a fresh presentation chain are forced.
            slot = 1; submitted[0] = false; reset = true; lastResult = null; nextSet = 0; }
        finally { glBindTexture(GL_TEXTURE_2D, previousTexture); glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead); glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousDraw); }
    }

    /**
     * Image 4 exists only for FSR31. Images 0 to 4 are input-sized, and image 5 is output-sized
     * with storage and transfer-source use. Images 1 to 4 are attached to image 0's framebuffer as
     * attachments 1 to 4, and an incomplete framebuffer fails as unsupported.
     */
    private void allocateSet(MemoryStack stack, int index, VulkanExternalSync externalSync) {
        var frameSet = new FrameSet(); frameSets[index] = frameSet; frameSet.sync = externalSync; frameSet.images = new VulkanSharedImage[6];
        int[] formats = {VK_FORMAT_R16G16B16A16_SFLOAT, VK_FORMAT_R32_SFLOAT, VK_FORMAT_R16G16_SFLOAT, VK_FORMAT_R8_UNORM, VK_FORMAT_R8_UNORM, VK_FORMAT_R16G16B16A16_SFLOAT};
        int[] glFormats = {GL_RGBA16F, GL_R32F, GL_RG16F, GL_R8, GL_R8, GL_RGBA16F};
        for (int i = 0; i < 6; i++) if (i != 4 || backend == VulkanUpscaler.FSR31) { int usage = VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT; if (i == 5) usage |= VK_IMAGE_USAGE_STORAGE_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT; frameSet.images[i] = new VulkanSharedImage(context, i == 5 ? ow : iw, i == 5 ? oh : ih, formats[i], glFormats[i], usage); }
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, frameSet.images[0].framebuffer);
        for (int i = 1; i < 5; i++) if (frameSet.images[i] != null) glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, frameSet.images[i].texture, 0);
        glDrawBuffers(backend == VulkanUpscaler.FSR31 ? stack.ints(GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT0 + 1, GL_COLOR_ATTACHMENT0 + 2, GL_COLOR_ATTACHMENT0 + 3, GL_COLOR_ATTACHMENT0 + 4) : stack.ints(GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT0 + 1, GL_COLOR_ATTACHMENT0 + 2, GL_COLOR_ATTACHMENT0 + 3));
        if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) throw VulkanDeviceContext.unsupported("interop", "SDK preparation MRT is incomplete");
        frameSet.publicImages = new Images(frameSet.images[0].framebuffer, frameSet.images[0].texture, frameSet.images[1].texture, frameSet.images[2].texture, frameSet.images[3].texture, backend == VulkanUpscaler.FSR31 ? frameSet.images[4].texture : frameSet.images[3].texture, frameSet.images[5].framebuffer, frameSet.images[5].texture);
        activate(frameSet);
    }

    /**
     * Builds one barrier per existing image in index order: 6 for FSR31 and 5 otherwise. acquire
     * moves from external GENERAL into the queue family, inputs to shader-read and the output to
     * GENERAL with write access. Release does the reverse, back to external GENERAL. initialize
     * starts from UNDEFINED with no access and releases to external.
     */
    private VkImageMemoryBarrier.Buffer barriers(MemoryStack stack, boolean acquire, boolean initialize) { var result = VkImageMemoryBarrier.calloc(backend == VulkanUpscaler.FSR31 ? 6 : 5, stack); int index = 0; for (int i = 0; i < 6; i++) if (images[i] != null) { int color = i == 5 ? VK_IMAGE_LAYOUT_GENERAL : VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL; int access = i == 5 ? VK_ACCESS_SHADER_WRITE_BIT : VK_ACCESS_SHADER_READ_BIT; result.get(index++).sType$Default().image(images[i].image).oldLayout(initialize ? VK_IMAGE_LAYOUT_UNDEFINED : acquire ? VK_IMAGE_LAYOUT_GENERAL : color).newLayout(acquire ? color : VK_IMAGE_LAYOUT_GENERAL).srcAccessMask(!acquire && !initialize ? access : 0).dstAccessMask(acquire ? access : 0).srcQueueFamilyIndex(acquire ? VK_QUEUE_FAMILY_EXTERNAL : context.queueFamily).dstQueueFamilyIndex(acquire ? context.queueFamily : VK_QUEUE_FAMILY_EXTERNAL).subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1); } return result; }
    /**
     * Same order and skipping as barriers, so textures, layouts and barriers line up entry for
     * entry.
     */
    private IntBuffer textures(MemoryStack stack) { var buffer = stack.mallocInt(backend == VulkanUpscaler.FSR31 ? 6 : 5); for (var image : images) if (image != null) buffer.put(image.texture); return buffer.flip(); }
    /**
     * Every texture is declared to GL in GENERAL layout, matching the layout the release barrier
     * leaves.
     */
    private IntBuffer layouts(MemoryStack stack) { int count = backend == VulkanUpscaler.FSR31 ? 6 : 5; var buffer = stack.mallocInt(count); for (int i = 0; i < count; i++) buffer.put(GL_LAYOUT_GENERAL_EXT); return buffer.flip(); }
    /**
     * Blocks until both APIs are idle. It returns at once with no context, with nothing created
     * and no GL work outstanding, or with a lost device. GL is flushed before the device wait so
     * any semaphore signal Vulkan waits on is actually issued, and glFinish runs afterwards only
     * when GL is usable.
     */
    private void finish() { if (context == null || commandPool == 0 && !untrackedGlWork) return;
        if (deviceLost) return;
        boolean liveGl = GlErrorBoundary.usable();
        if (liveGl) glFlush();
        var status = vkDeviceWaitIdle(context.device);
        if (status == VK_ERROR_DEVICE_LOST) { deviceLost = true; check(status, "Finish SDK resources"); }
        check(status, "Finish SDK resources");
        if (liveGl) glFinish();
        untrackedGlWork = false; }
    /**
     * Non-blocking. It returns false while GL work is untracked, while any submitted slot's fence
     * is pending, or while that slot's GL completion fence has not passed on a zero-timeout poll.
     * A failed GL poll throws.
     */
    public boolean isIdle() { assertOwner();
        if (untrackedGlWork) return false; if (context == null) return true; for (int i = 0; i < SLOTS; i++) if (submitted[i]) { var status = vkGetFenceStatus(context.device, fences[i]); if (status == VK_NOT_READY) return false; check(status, "Inspect SDK cleanup fence"); if (glCompletion[i] != 0) { int sync = GL32.glClientWaitSync(glCompletion[i], 0, 0); if (sync == GL32.GL_TIMEOUT_EXPIRED) return false; if (sync == GL32.GL_WAIT_FAILED) throw new IllegalStateException("Inspect SDK GL completion fence failed"); } } return true; }

    /**
     * Each handle field is cleared before its release is queued, so a failure partway through
     * leaves no field holding a freed handle. GL objects are deleted only when GL is usable and
     * the device is alive; otherwise their names are just dropped.
     */
    private void destroyResources() {
        var cleanup = new CleanupActions();
        long sdkToDestroy = sdk; sdk = 0;
        if (sdkToDestroy != 0) cleanup.run(() -> { if (backend == VulkanUpscaler.FSR31) VulkanNativeSdk.destroyFsr(sdkToDestroy); else VulkanNativeSdk.destroyVendor(sdkToDestroy); });
        if (context == null) { cleanup.finish(); return; }
        long queryPool = queries; long pool = commandPool; queries = 0; commandPool = 0;
        if (queryPool != 0) cleanup.run(() -> vkDestroyQueryPool(context.device, queryPool, null));
        if (pool != 0) cleanup.run(() -> vkDestroyCommandPool(context.device, pool, null));
        boolean liveGl = !deviceLost && GlErrorBoundary.usable();
        for (int i = 0; i < fences.length; i++) { long fence = fences[i]; if (fence != 0) cleanup.run(() -> vkDestroyFence(context.device, fence, null)); fences[i] = 0; commands[i] = null; submitted[i] = false; long completion = glCompletion[i]; glCompletion[i] = 0; timed[i] = false; if (completion != 0 && liveGl) cleanup.run(() -> GL32.glDeleteSync(completion)); for (int q = 0; q < 4; q++) { int query = glTimers[i][q]; glTimers[i][q] = 0; if (query != 0 && liveGl) cleanup.run(() -> glDeleteQueries(query)); } }
        // Set 0's semaphore pair is primarySync and survives here for close; only the second set's
        // pair is closed.
        for (int index = 0; index < frameSets.length; index++) { var frameSet = frameSets[index]; frameSets[index] = null; if (frameSet != null) { if (frameSet.images != null) for (var image : frameSet.images) if (image != null) cleanup.run(() -> image.close(liveGl)); if (index > 0 && frameSet.sync != null) cleanup.run(() -> frameSet.sync.close(liveGl)); } }
        // samples returns to 0 so the averages restart from the next collected sample at full
        // weight.
        lastResult = null; presentedFrame = null; sync = primarySync; images = null; publicImages = null; samples = 0;
        cleanup.finish();
    }
    private void assertOwner() { if (Thread.currentThread() != owner || closed) throw new IllegalStateException("SDK bridge used outside its owning GL thread or after close"); }
    /**
     * Idempotent and owner-thread only. If GL is unusable while a fence is still pending, or
     * completion cannot be confirmed on a live device, the bridge is marked closed and kept in
     * quarantined without freeing anything. Otherwise it checks idleness and waits with finish
     * when needed. It then frees resources, the primary semaphore pair and the device context, in
     * that order.
     */
    @Override public void close() { if (Thread.currentThread() != owner) throw new IllegalStateException("SDK bridge closed outside its owning GL thread");
        if (closed) return;
        if (!deviceLost && context != null && !GlErrorBoundary.usable()) { /* Without a usable GL context, pending Vulkan work keeps the resources alive. */
            boolean executionStillVisible = false;
            for (int i = 0; i < submitted.length; i++) if (submitted[i]) { var status = vkGetFenceStatus(context.device, fences[i]);
                if (status == VK_ERROR_DEVICE_LOST) { deviceLost = true; break; } if (status == VK_NOT_READY) executionStillVisible = true; }
            if (executionStillVisible && !deviceLost) { closed = true; quarantined.add(this);
                System.getLogger("Elaris/Vulkan").log(System.Logger.Level.ERROR, "OpenGL context lost with pending Vulkan work; retaining GPU resources until process exit to avoid an unsafe free or endless wait"); return; } }
        var cleanup = new CleanupActions(); boolean[] idle = {false};
        // idle stays false when GL is unusable or the device is lost, so finish decides; finish
        // itself returns early on a lost device.
        if (!deviceLost && GlErrorBoundary.usable()) cleanup.run(() -> { try { idle[0] = isIdle(); } catch (RuntimeException e) { noteFailure(e); throw e; } });
        closed = true;
        if (!idle[0]) try { finish(); } catch (RuntimeException | LinkageError e) { noteFailure(e); cleanup.run(() -> { throw new IllegalStateException("Could not establish GPU cleanup completion", e); });
            if (!deviceLost) { quarantined.add(this); System.getLogger("Elaris/Vulkan").log(System.Logger.Level.ERROR, "GPU cleanup completion failed; retaining pending resources until process exit", e); cleanup.finish(); return; } }
        cleanup.run(this::destroyResources);
        boolean liveGl = !deviceLost && GlErrorBoundary.usable();
        if (primarySync != null) cleanup.run(() -> primarySync.close(liveGl));
        if (context != null) cleanup.run(context::close); cleanup.finish();
    }

    /**
     * nextSet picks the set for the next call when pipelining; presentedFrame and
     * presentationDelayed describe the result read on the last successful call.
     */
    private boolean pipelined; private int nextSet; private VulkanFrameData presentedFrame; private boolean presentationDelayed;

    /**
     * Must precede the first upscale, because the second set is created only during allocation.
     */
    public void enablePipelining() { assertOwner(); if (images != null) throw new IllegalStateException("Pipelining must be configured before allocation"); pipelined = true; }
    public VulkanFrameData presentedFrame() { return presentedFrame; }
    public boolean presentationDelayed() { return presentationDelayed; }

    /**
     * Forces a reset in the next dispatch. With pipelining, it also makes that dispatch wait for
     * pending sets and show its own result instead of the previous one.
     */
    public void resetHistory() {
        reset = true;
        lastResult = null;
    }

    /**
     * Entries are only added, never removed, so bridges whose GPU work could not be confirmed
     * finished stay reachable; a later close returns early, so their GPU resources stay allocated.
     */
    private static final List<VulkanUpscaleBridge> quarantined = new ArrayList<>();
}
