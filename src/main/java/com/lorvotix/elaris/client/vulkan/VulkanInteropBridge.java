/*
 * Moves each rendered OpenGL world frame through Vulkan and back. The GL color attachment is
 * blitted into a shared input image, and a GL semaphore signal hands both shared images to a
 * Vulkan queue that copies input into output. A second semaphore hands them back so GL can blit
 * the output over the original framebuffer. open() creates the device context and the exported
 * semaphore pair once, while copyWorldFrame rebuilds the image pair and its pre-recorded command
 * buffers whenever the frame size changes. Every public call except the getters must come from the
 * thread that ran open(), and close() waits for submitted GPU work before releasing anything.
 */
package com.lorvotix.elaris.client.vulkan;

import static org.lwjgl.opengl.EXTSemaphore.GL_LAYOUT_TRANSFER_DST_EXT;
import static org.lwjgl.opengl.EXTSemaphore.GL_LAYOUT_TRANSFER_SRC_EXT;
import static org.lwjgl.opengl.EXTSemaphore.glDeleteSemaphoresEXT;
import static org.lwjgl.opengl.EXTSemaphore.glGenSemaphoresEXT;
import static org.lwjgl.opengl.EXTSemaphoreFD.glImportSemaphoreFdEXT;
import static org.lwjgl.opengl.EXTSemaphoreWin32.glImportSemaphoreWin32HandleEXT;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.vulkan.KHRExternalSemaphoreFd.vkGetSemaphoreFdKHR;
import static org.lwjgl.vulkan.KHRExternalSemaphoreWin32.vkGetSemaphoreWin32HandleKHR;
import static org.lwjgl.vulkan.VK11.*;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.EXTSemaphore;
import org.lwjgl.opengl.EXTSemaphoreFD;
import org.lwjgl.opengl.EXTSemaphoreWin32;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;
import org.lwjgl.system.linux.UNISTD;
import org.lwjgl.system.windows.WinBase;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkExportSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkImageCopy;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreGetFdInfoKHR;
import org.lwjgl.vulkan.VkSemaphoreGetWin32HandleInfoKHR;
import org.lwjgl.vulkan.VkSubmitInfo;

public final class VulkanInteropBridge implements AutoCloseable {
    /**
     * Stands for the GL side in the ownership-transfer barriers: images are released to this
     * family after Vulkan work and acquired from it before.
     */
    private static final int EXTERNAL_QUEUE = VK_QUEUE_FAMILY_EXTERNAL;

    private final boolean windows = Platform.get() == Platform.WINDOWS;
    /**
     * Captured when open() constructs the bridge, so the thread calling open() becomes the only
     * thread allowed by assertOwner.
     */
    private final Thread owner = Thread.currentThread();

    private VulkanDeviceContext context;
    private long commandPool;
    private VkCommandBuffer bootstrap;
    private VkCommandBuffer copy;
    /**
     * Vulkan semaphores created exportable; each is imported into the matching GL semaphore object
     * below so both APIs wait on and signal the same primitive.
     */
    private long glToVk;
    private long vkToGl;
    private int glToVkObject;
    private int vkToGlObject;
    private VulkanSharedImage input;
    private VulkanSharedImage output;
    private int width;
    private int height;
    /**
     * Starts at 0, and copyWorldFrame only accepts positive texture ids, so the first frame always
     * runs the format check.
     */
    private int checkedSourceTexture;
    /**
     * Set after every queue submit and cleared by finishPendingWork, so the blocking waits there
     * only happen when Vulkan may still hold the images.
     */
    private boolean workSubmitted;
    private boolean closed;

    private VulkanInteropBridge() {}

    public static VulkanInteropBridge open() {
        VulkanInteropBridge bridge = new VulkanInteropBridge();
        // On any failure close() releases whatever was already created; it checks each handle for
        // zero or null, so a partly built bridge is handled.
        try {
            bridge.context = VulkanDeviceContext.open(false);
            bridge.createSemaphores();
            return bridge;
        } catch (RuntimeException | LinkageError exception) {
            try {
                bridge.close();
            } catch (RuntimeException | LinkageError cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            // The original failure is rethrown with any cleanup failure attached as suppressed, so
            // the root cause is not masked.
            throw exception;
        }
    }

    public String deviceName() {
        return context.deviceName;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * The export struct is chained through pNext so both semaphores can later be exported as OS
     * handles; the same create info serves both.
     */
    private void createSemaphores() {
        try (MemoryStack stack = stackPush()) {
            VkExportSemaphoreCreateInfo export = VkExportSemaphoreCreateInfo.calloc(stack)
                    .sType$Default()
                    .handleTypes(context.semaphoreHandleType());
            VkSemaphoreCreateInfo info = VkSemaphoreCreateInfo.calloc(stack)
                    .sType$Default()
                    .pNext(export.address());
            LongBuffer pointer = stack.mallocLong(1);
            check(vkCreateSemaphore(context.device, info, null, pointer), "GL-to-Vulkan semaphore");
            // The one-slot buffer is reused, so each handle is read out before the next
            // vkCreateSemaphore overwrites it.
            glToVk = pointer.get(0);
            check(vkCreateSemaphore(context.device, info, null, pointer), "Vulkan-to-GL semaphore");
            vkToGl = pointer.get(0);

            glToVkObject = glGenSemaphoresEXT();
            vkToGlObject = glGenSemaphoresEXT();
            importSemaphore(glToVk, glToVkObject, stack);
            importSemaphore(vkToGl, vkToGlObject, stack);
        }
    }

    /**
     * Exports a Vulkan semaphore as a platform handle and imports it into the given GL semaphore.
     * On Windows the exported handle is closed in every case, since the import does not consume
     * it. On other platforms a successful import gives the fd to GL, so it is closed here only
     * when the import failed.
     */
    private void importSemaphore(
            long semaphore,
            int glObject,
            MemoryStack stack) {
        if (windows) {
            VkSemaphoreGetWin32HandleInfoKHR info = VkSemaphoreGetWin32HandleInfoKHR.calloc(stack)
                    .sType$Default()
                    .semaphore(semaphore)
                    .handleType(context.semaphoreHandleType());
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkGetSemaphoreWin32HandleKHR(context.device, info, handle), "Export semaphore handle");
            long value = handle.get(0);
            try {
                glImportSemaphoreWin32HandleEXT(
                        glObject,
                        EXTSemaphoreWin32.GL_HANDLE_TYPE_OPAQUE_WIN32_EXT,
                        value);
                checkGl("Import semaphore handle");
            } finally {
                closeWindowsHandle(value);
            }
        } else {
            VkSemaphoreGetFdInfoKHR info = VkSemaphoreGetFdInfoKHR.calloc(stack)
                    .sType$Default()
                    .semaphore(semaphore)
                    .handleType(context.semaphoreHandleType());
            IntBuffer fd = stack.mallocInt(1);
            check(vkGetSemaphoreFdKHR(context.device, info, fd), "Export semaphore fd");
            boolean imported = false;
            try {
                glImportSemaphoreFdEXT(
                        glObject,
                        EXTSemaphoreFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT,
                        fd.get(0));
                checkGl("Import semaphore fd");
                imported = true;
            } finally {
                if (!imported) UNISTD.close(fd.get(0));
            }
        }
    }

    private static void closeWindowsHandle(long handle) {
        // CloseHandle is looked up in kernel32 at runtime and called through JNI; a missing
        // function or a zero (failure) return raises.
        long function = WinBase.GetProcAddress(
                WinBase.GetModuleHandle("kernel32.dll"),
                "CloseHandle");
        if (function == NULL || JNI.callPI(handle, function) == 0) {
            throw new IllegalStateException("Could not close an exported Windows GPU handle");
        }
    }

    /**
     * Non-positive ids or sizes return without doing anything, while a closed bridge or a wrong
     * thread throws. The caller's framebuffer is overwritten with the round-tripped image.
     */
    public void copyWorldFrame(int framebuffer, int colorTexture, int frameWidth, int frameHeight) {
        assertOwner();
        if (closed) throw new IllegalStateException("Vulkan bridge is closed");
        if (framebuffer <= 0 || colorTexture <= 0 || frameWidth <= 0 || frameHeight <= 0) return;

        GlErrorBoundary.begin("Vulkan frame transfer");

        // The format query only runs when the texture id changes. Reusing the same texture every
        // frame skips it, and the caller's 2D binding is restored even when the check throws.
        if (colorTexture != checkedSourceTexture) {
            int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
            try {
                glBindTexture(GL_TEXTURE_2D, colorTexture);
                int format = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
                if (format != GL_RGBA8) throw unsupported("interop",
                        "The initial Vulkan bridge only accepts RGBA8 world targets");
                checkedSourceTexture = colorTexture;
            } finally {
                glBindTexture(GL_TEXTURE_2D, previousTexture);
            }
        }

        // This may rebuild the images and wait for the GPU, so it runs before the GL state below
        // is saved and changed.
        ensureImages(frameWidth, frameHeight);
        int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        boolean srgb = glIsEnabled(GL_FRAMEBUFFER_SRGB);
        try (MemoryStack stack = stackPush()) {
            // Scissor would clip the blit destination and sRGB conversion could alter colors, so
            // both are off to keep a raw full-size copy; the finally block restores them.
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_FRAMEBUFFER_SRGB);
            blitColor(framebuffer, input.framebuffer, frameWidth, frameHeight, stack);

            // Input is listed as transfer source and output as transfer destination, matching the
            // layouts the recorded Vulkan barriers keep.
            IntBuffer textures = stack.ints(input.texture, output.texture);
            IntBuffer layouts = stack.ints(GL_LAYOUT_TRANSFER_SRC_EXT, GL_LAYOUT_TRANSFER_DST_EXT);
            EXTSemaphore.glSignalSemaphoreEXT(glToVkObject, stack.mallocInt(0), textures, layouts);
            checkGl("Signal GL-to-Vulkan semaphore");
            // The flush pushes the signal to the GPU before Vulkan waits on it; without it the
            // queue could wait on a signal GL never submitted.
            glFlush();

            // The submit waits on the GL signal at every stage, runs the pre-recorded copy, then
            // signals vkToGl for the GL wait below.
            VkSubmitInfo.Buffer submit = VkSubmitInfo.calloc(1, stack)
                    .sType$Default()
                    .waitSemaphoreCount(1)
                    .pWaitSemaphores(stack.longs(glToVk))
                    .pWaitDstStageMask(stack.ints(VK_PIPELINE_STAGE_ALL_COMMANDS_BIT))
                    .pCommandBuffers(stack.pointers(copy.address()))
                    .pSignalSemaphores(stack.longs(vkToGl));
            check(vkQueueSubmit(context.queue, submit, VK_NULL_HANDLE), "Submit Vulkan world copy");
            workSubmitted = true;

            // GL must not read the output image until Vulkan has signalled, so the blit back is
            // queued behind this wait.
            EXTSemaphore.glWaitSemaphoreEXT(vkToGlObject, stack.mallocInt(0), textures, layouts);
            checkGl("Wait for Vulkan world copy");
            blitColor(output.framebuffer, framebuffer, frameWidth, frameHeight, stack);
            checkGl("Composite Vulkan world copy");
        } finally {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousDraw);
            if (scissor) glEnable(GL_SCISSOR_TEST);
            else glDisable(GL_SCISSOR_TEST);
            if (srgb) glEnable(GL_FRAMEBUFFER_SRGB);
            else glDisable(GL_FRAMEBUFFER_SRGB);
        }
    }

    /**
     * Copies a width by height region 1:1 from attachment 0 of source to attachment 0 of
     * destination. The source's read buffer and every GL_MAX_DRAW_BUFFERS draw slot of the
     * destination are restored afterwards. The framebuffer bindings themselves are left changed,
     * so callers restore those.
     */
    private static void blitColor(int source, int destination, int width, int height, MemoryStack stack) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, source);
        int oldReadBuffer = glGetInteger(GL_READ_BUFFER);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, destination);
        int count = glGetInteger(GL_MAX_DRAW_BUFFERS);
        IntBuffer oldDrawBuffers = stack.mallocInt(count);
        for (int i = 0; i < count; i++) oldDrawBuffers.put(i, glGetInteger(GL_DRAW_BUFFER0 + i));
        try {
            glReadBuffer(GL_COLOR_ATTACHMENT0);
            glDrawBuffer(GL_COLOR_ATTACHMENT0);
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL_COLOR_BUFFER_BIT, GL_NEAREST);
        } finally {
            glReadBuffer(oldReadBuffer);
            glDrawBuffers(oldDrawBuffers);
        }
    }

    private void ensureImages(int newWidth, int newHeight) {
        // The early return needs an existing pair of the same size, so a width of 0 forces a
        // rebuild.
        if (input != null && newWidth == width && newHeight == height) return;
        // The limits are checked before anything is torn down, so an oversized request leaves the
        // current pair usable.
        if (newWidth > context.maxWidth || newHeight > context.maxHeight) {
            throw unsupported("interop", "World target exceeds external image limits");
        }
        // Waiting first ensures neither API is still using the images or command pool that
        // destroyImages frees. For example, going from 1920x1080 to 2560x1440 waits, destroys,
        // then builds a new 2560x1440 pair.
        finishPendingWork();
        destroyImages();
        width = newWidth;
        height = newHeight;

        int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        try (MemoryStack stack = stackPush()) {
            input = new VulkanSharedImage(context, width, height, VK_FORMAT_R8G8B8A8_UNORM, GL_RGBA8);
            output = new VulkanSharedImage(context, width, height, VK_FORMAT_R8G8B8A8_UNORM, GL_RGBA8);
            // Commands are recorded after width and height are updated, because the copy region
            // bakes in the size.
            createCommands(stack);
            // The bootstrap submit waits on nothing and only moves the fresh images into transfer
            // layouts, then signals vkToGl. The GL wait acquires both images in matching layouts,
            // and the flush submits that wait.
            VkSubmitInfo.Buffer submit = VkSubmitInfo.calloc(1, stack)
                    .sType$Default()
                    .pCommandBuffers(stack.pointers(bootstrap.address()))
                    .pSignalSemaphores(stack.longs(vkToGl));
            check(vkQueueSubmit(context.queue, submit, VK_NULL_HANDLE), "Initialize shared image layouts");
            workSubmitted = true;
            EXTSemaphore.glWaitSemaphoreEXT(
                    vkToGlObject,
                    stack.mallocInt(0),
                    stack.ints(input.texture, output.texture),
                    stack.ints(GL_LAYOUT_TRANSFER_SRC_EXT, GL_LAYOUT_TRANSFER_DST_EXT));
            checkGl("Acquire initialized shared images");
            glFlush();
        } catch (RuntimeException failure) {
            // A pair left half built is rebuilt by the next call, even at the same size.
            width = 0;
            throw failure;
        } finally {
            // Restored whether the rebuild succeeds or fails, so the caller's bindings survive it.
            glBindTexture(GL_TEXTURE_2D, previousTexture);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }

    /**
     * A new pool is created for each image size, and destroyImages frees it with both buffers.
     * Bootstrap runs once per rebuild to set layouts, and the copy buffer is reused every frame.
     */
    private void createCommands(MemoryStack stack) {
        VkCommandPoolCreateInfo poolInfo = VkCommandPoolCreateInfo.calloc(stack)
                .sType$Default()
                .queueFamilyIndex(context.queueFamily);
        LongBuffer poolPointer = stack.mallocLong(1);
        check(vkCreateCommandPool(context.device, poolInfo, null, poolPointer), "Create Vulkan command pool");
        commandPool = poolPointer.get(0);

        VkCommandBufferAllocateInfo allocate = VkCommandBufferAllocateInfo.calloc(stack)
                .sType$Default()
                .commandPool(commandPool)
                .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                .commandBufferCount(2);
        PointerBuffer buffers = stack.mallocPointer(2);
        check(vkAllocateCommandBuffers(context.device, allocate, buffers),
                "Allocate Vulkan bridge commands");
        // Slot 0 is the bootstrap buffer and slot 1 the per-frame copy buffer, in allocation
        // order.
        bootstrap = new VkCommandBuffer(buffers.get(0), context.device);
        copy = new VkCommandBuffer(buffers.get(1), context.device);

        VkCommandBufferBeginInfo begin = VkCommandBufferBeginInfo.calloc(stack).sType$Default();
        check(vkBeginCommandBuffer(bootstrap, begin), "Begin image initialization");
        // This reuses the release barriers but overrides the old layout to UNDEFINED, so the first
        // transition discards prior contents and hands both images to the external side.
        VkImageMemoryBarrier.Buffer initialize = barriers(stack, false);
        for (int i = 0; i < 2; i++) {
            initialize.get(i).oldLayout(VK_IMAGE_LAYOUT_UNDEFINED).srcAccessMask(0);
        }
        vkCmdPipelineBarrier(
                bootstrap,
                VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
                0, null, null, initialize);
        check(vkEndCommandBuffer(bootstrap), "End image initialization");

        // SIMULTANEOUS_USE lets the same recorded copy be resubmitted each frame while an earlier
        // submission may still be pending. The bootstrap began earlier with flags still 0.
        begin.flags(VK_COMMAND_BUFFER_USAGE_SIMULTANEOUS_USE_BIT);
        check(vkBeginCommandBuffer(copy, begin), "Begin Vulkan world copy");
        // This acquires both images from the external side before the transfer stage reads and
        // writes them.
        vkCmdPipelineBarrier(
                copy,
                VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK_PIPELINE_STAGE_TRANSFER_BIT,
                0, null, null, barriers(stack, true));

        // The region uses zero offsets, mip 0 and layer 0 at the full recorded size. A size change
        // therefore needs re-recording, which ensureImages does.
        VkImageCopy.Buffer region = VkImageCopy.calloc(1, stack);
        region.srcSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
        region.dstSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
        region.extent().set(width, height, 1);
        vkCmdCopyImage(copy,
                input.image, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                output.image, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                region);

        // This releases both images back to the external side after the copy, so GL's wait can
        // take them over.
        vkCmdPipelineBarrier(
                copy,
                VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
                0, null, null, barriers(stack, false));
        check(vkEndCommandBuffer(copy), "End Vulkan world copy");
    }

    // Queue family ownership transfers between the external (GL) owner and the Vulkan queue.
    private VkImageMemoryBarrier.Buffer barriers(MemoryStack stack, boolean acquire) {
        // Index 0 is the input image with read access in TRANSFER_SRC, and index 1 is the output
        // image with write access in TRANSFER_DST. Layouts never change here, only ownership and
        // access masks.
        VkImageMemoryBarrier.Buffer barriers = VkImageMemoryBarrier.calloc(2, stack);
        for (int i = 0; i < 2; i++) {
            int access = i == 0 ? VK_ACCESS_TRANSFER_READ_BIT : VK_ACCESS_TRANSFER_WRITE_BIT;
            int layout = i == 0
                    ? VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL
                    : VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL;
            VkImageMemoryBarrier barrier = barriers.get(i).sType$Default()
                    .srcAccessMask(acquire ? 0 : access)
                    .dstAccessMask(acquire ? access : 0)
                    .oldLayout(layout)
                    .newLayout(layout)
                    .srcQueueFamilyIndex(acquire ? EXTERNAL_QUEUE : context.queueFamily)
                    .dstQueueFamilyIndex(acquire ? context.queueFamily : EXTERNAL_QUEUE)
                    .image(i == 0 ? input.image : output.image);
            barrier.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .levelCount(1).layerCount(1);
        }
        return barriers;
    }

    /**
     * Skips when nothing was submitted or no device exists. glFinish drains GL work, including
     * pending semaphore waits. A lost device is tolerated so teardown can continue, while other
     * errors throw and leave workSubmitted set.
     */
    private void finishPendingWork() {
        if (context == null || context.device == null || !workSubmitted) return;
        glFlush();
        glFinish();
        int result = vkDeviceWaitIdle(context.device);
        if (result != VK_SUCCESS && result != VK_ERROR_DEVICE_LOST) check(result, "Finish Vulkan bridge work");
        workSubmitted = false;
    }

    /**
     * Destroying the pool frees both command buffers. Zeroing the size makes the next ensureImages
     * rebuild.
     */
    private void destroyImages() {
        if (commandPool != 0) {
            vkDestroyCommandPool(context.device, commandPool, null);
            commandPool = 0;
            copy = null;
            bootstrap = null;
        }
        if (input != null) input.close();
        if (output != null) output.close();
        input = null;
        output = null;
        width = 0;
        height = 0;
    }

    @Override
    public void close() {
        // closed is set before any release, so a second call returns at once even if this one
        // throws. The finally block still frees resources when waiting fails.
        assertOwner();
        if (closed) return;
        closed = true;
        try {
            finishPendingWork();
        } finally {
            destroyImages();
            if (glToVkObject != 0) glDeleteSemaphoresEXT(glToVkObject);
            if (vkToGlObject != 0) glDeleteSemaphoresEXT(vkToGlObject);
            if (context != null) {
                if (context.device != null) {
                    if (glToVk != 0) vkDestroySemaphore(context.device, glToVk, null);
                    if (vkToGl != 0) vkDestroySemaphore(context.device, vkToGl, null);
                }
                context.close();
            }
        }
    }

    private void assertOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Vulkan bridge used outside its owning GL thread");
        }
    }

    /**
     * Only the "interop" reason is used here; callers read it through reason() to tell these
     * rejections apart from other runtime failures.
     */
    private static UnsupportedInteropException unsupported(String reason, String message) {
        return new UnsupportedInteropException(reason, message);
    }

    public static final class UnsupportedInteropException extends RuntimeException {
        private final String reason;

        UnsupportedInteropException(String reason, String message) {
            super(message);
            this.reason = reason;
        }

        public String reason() { return reason; }
    }

    private static void check(int result, String operation) {
        // Any result other than VK_SUCCESS throws, including positive non-error codes.
        if (result != VK_SUCCESS) throw new IllegalStateException(operation + " failed with VkResult " + result);
    }

    private static void checkGl(String operation) {
        // Only one queued GL error is read per call.
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            throw new IllegalStateException(operation + " failed with OpenGL error 0x"
                    + Integer.toHexString(error));
        }
    }
}
