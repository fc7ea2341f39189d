/*
 * Creates one 2D Vulkan image and exports its dedicated memory allocation. It then imports that
 * memory into OpenGL as a memory object and builds a texture and a framebuffer on it, so that both
 * APIs address the same pixels. The constructor runs `create` inside a stack frame. `create` fixes
 * the order: Vulkan image, memory allocation, bind, export and import through `importMemory`, then
 * the GL texture and framebuffer. The handle fields start at zero and are filled as each step
 * succeeds, so `close` can release a partly built instance after any failure. `check`, `checkGl`
 * and `unsupported` turn Vulkan results, GL errors and unsupported setups into exceptions.
 */
package com.lorvotix.elaris.client.vulkan;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.EXTMemoryObject;
import org.lwjgl.opengl.EXTMemoryObjectFD;
import org.lwjgl.opengl.EXTMemoryObjectWin32;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.linux.UNISTD;
import org.lwjgl.system.windows.WinBase;
import org.lwjgl.vulkan.KHRExternalMemoryFd;
import org.lwjgl.vulkan.KHRExternalMemoryWin32;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkExportMemoryAllocateInfo;
import org.lwjgl.vulkan.VkExternalMemoryImageCreateInfo;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryDedicatedAllocateInfo;
import org.lwjgl.vulkan.VkMemoryGetFdInfoKHR;
import org.lwjgl.vulkan.VkMemoryGetWin32HandleInfoKHR;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;

/** A Vulkan image whose memory is exported and imported into OpenGL as a texture-backed framebuffer. */
final class VulkanSharedImage implements AutoCloseable {
    /**
     * Device, physical device, platform flag and external handle type all come from this shared
     * context, which must outlive the image.
     */
    final VulkanDeviceContext context;
    final int width;
    final int height;
    /**
     * Vulkan format of the image; `glFormat` must name the matching OpenGL internal format,
     * because the texture is stored in the same memory.
     */
    final int format;
    final int glFormat;
    final int usage;
    /**
     * Native handles and GL names, where zero means not created yet or already released; `close`
     * relies on this to skip steps.
     */
    long image;
    long memory;
    /**
     * Size of the dedicated allocation as reported by the image's memory requirements.
     */
    long bytes;
    int glMemory;
    int texture;
    int framebuffer;

    /**
     * Uses the context's default image usage flags.
     */
    VulkanSharedImage(VulkanDeviceContext context, int width, int height, int format, int glFormat) {
        this(context, width, height, format, glFormat, VulkanDeviceContext.IMAGE_USAGE);
    }

    VulkanSharedImage(VulkanDeviceContext context, int width, int height,
            int format, int glFormat, int usage) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.format = format;
        this.glFormat = glFormat;
        this.usage = usage;
        // Every Vulkan info struct is stack-allocated and freed when this block exits, so none of
        // them may be kept past `create`.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            create(stack);
        } catch (RuntimeException | LinkageError exception) {
            // Releases whatever was created before the failure and rethrows the original exception
            // to the caller.
            close();
            throw exception;
        }
    }

    private void create(MemoryStack stack) {
        // The same handle type has to be declared on the image, on the export allocation and in
        // the handle query in `importMemory`, or the export cannot match.
        VkExternalMemoryImageCreateInfo external = VkExternalMemoryImageCreateInfo.calloc(stack).sType$Default()
                .handleTypes(context.memoryHandleType());
        VkImageCreateInfo image = VkImageCreateInfo.calloc(stack).sType$Default().pNext(external.address())
                .imageType(VK11.VK_IMAGE_TYPE_2D).format(this.format).mipLevels(1).arrayLayers(1)
                .samples(VK11.VK_SAMPLE_COUNT_1_BIT).tiling(VK11.VK_IMAGE_TILING_OPTIMAL).usage(usage)
                .sharingMode(VK11.VK_SHARING_MODE_EXCLUSIVE).initialLayout(VK11.VK_IMAGE_LAYOUT_UNDEFINED);
        image.extent().set(width, height, 1);

        // One slot, reused first for the image handle and then for the memory handle.
        LongBuffer pointer = stack.mallocLong(1);
        check(VK11.vkCreateImage(context.device, image, null, pointer), "Create external Vulkan image");
        this.image = pointer.get(0);

        VkMemoryRequirements requirements = VkMemoryRequirements.calloc(stack);
        VK11.vkGetImageMemoryRequirements(context.device, this.image, requirements);
        // A dedicated allocation tied to this image, matched on the GL side by the dedicated flag
        // set below.
        VkMemoryDedicatedAllocateInfo dedicated = VkMemoryDedicatedAllocateInfo.calloc(stack).sType$Default()
                .image(this.image);
        VkExportMemoryAllocateInfo export = VkExportMemoryAllocateInfo.calloc(stack).sType$Default()
                .pNext(dedicated.address()).handleTypes(context.memoryHandleType());
        VkMemoryAllocateInfo allocation = VkMemoryAllocateInfo.calloc(stack).sType$Default()
                .pNext(export.address()).allocationSize(requirements.size())
                .memoryTypeIndex(findMemoryType(requirements.memoryTypeBits(), stack));
        check(VK11.vkAllocateMemory(context.device, allocation, null, pointer), "Allocate shared image memory");
        memory = pointer.get(0);
        bytes = requirements.size();
        check(VK11.vkBindImageMemory(context.device, this.image, memory, 0), "Bind shared image memory");

        glMemory = EXTMemoryObject.glCreateMemoryObjectsEXT();
        // Memory object parameters are fixed once memory is imported into it, so the dedicated
        // flag must be set before `importMemory` runs.
        EXTMemoryObject.glMemoryObjectParameteriEXT(glMemory, EXTMemoryObject.GL_DEDICATED_MEMORY_OBJECT_EXT, GL11.GL_TRUE);
        importMemory(this, requirements.size(), stack);

        texture = GL30.glGenTextures();
        GL30.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Optimal tiling must agree with the image's `VK_IMAGE_TILING_OPTIMAL`, or the two APIs
        // would read the same bytes in different layouts.
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, EXTMemoryObject.GL_TEXTURE_TILING_EXT,
                EXTMemoryObject.GL_OPTIMAL_TILING_EXT);
        // One mip level stored at offset 0 of the imported memory, which matches the single-level
        // image bound at offset 0.
        EXTMemoryObject.glTexStorageMem2DEXT(GL11.GL_TEXTURE_2D, 1, glFormat, width, height, glMemory, 0);
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        checkGl("Create shared OpenGL texture");

        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texture, 0);
        // Sets draw and read to attachment 0 while this framebuffer is bound, so blits and draws
        // through it use the shared texture.
        GL30.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL30.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // An incomplete framebuffer is reported as unsupported interop rather than as a
            // runtime failure.
            throw unsupported("interop", "Shared OpenGL framebuffer is incomplete");
        }
    }

    /**
     * Returns the lowest memory type index that is allowed by `bits` and is device-local. For
     * example, with bits 0b0110 and only type 2 device-local, index 1 fails the flag test and
     * index 2 is returned.
     */
    private int findMemoryType(int bits, MemoryStack stack) {
        VkPhysicalDeviceMemoryProperties properties = VkPhysicalDeviceMemoryProperties.calloc(stack);
        VK11.vkGetPhysicalDeviceMemoryProperties(context.physicalDevice, properties);
        for (int index = 0; index < properties.memoryTypeCount(); index++) {
            if ((bits & (1 << index)) != 0
                    && (properties.memoryTypes(index).propertyFlags()
                    & VK11.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) != 0) {
                return index;
            }
        }
        throw unsupported("interop", "No device-local memory type supports the shared image");
    }

    /**
     * Vulkan exports the allocation as a Win32 handle or a POSIX fd, and OpenGL imports it into
     * `glMemory`. `glMemory` must already exist, and the allocation size must equal the Vulkan
     * one.
     */
    private void importMemory(VulkanSharedImage sharedImage, long allocationSize, MemoryStack stack) {
        if (context.windows) {
            VkMemoryGetWin32HandleInfoKHR info = VkMemoryGetWin32HandleInfoKHR.calloc(stack).sType$Default()
                    .memory(sharedImage.memory).handleType(context.memoryHandleType());
            PointerBuffer handle = stack.mallocPointer(1);
            check(KHRExternalMemoryWin32.vkGetMemoryWin32HandleKHR(context.device, info, handle),
                    "Export image handle");
            long value = handle.get(0);
            try {
                EXTMemoryObjectWin32.glImportMemoryWin32HandleEXT(sharedImage.glMemory, allocationSize,
                        EXTMemoryObjectWin32.GL_HANDLE_TYPE_OPAQUE_WIN32_EXT, value);
                checkGl("Import image handle");
            } finally {
                closeWindowsHandle(value);
            }
            return;
        }

        VkMemoryGetFdInfoKHR info = VkMemoryGetFdInfoKHR.calloc(stack).sType$Default()
                .memory(sharedImage.memory).handleType(context.memoryHandleType());
        IntBuffer fd = stack.mallocInt(1);
        check(KHRExternalMemoryFd.vkGetMemoryFdKHR(context.device, info, fd), "Export image fd");
        // A successful fd import gives ownership of the fd to OpenGL, so the fd is closed here
        // only when the import did not complete.
        boolean imported = false;
        try {
            EXTMemoryObjectFD.glImportMemoryFdEXT(sharedImage.glMemory, allocationSize,
                    EXTMemoryObjectFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT, fd.get(0));
            checkGl("Import image fd");
            imported = true;
        } finally {
            if (!imported) {
                UNISTD.close(fd.get(0));
            }
        }
    }

    @Override
    public void close() {
        close(GlErrorBoundary.usable());
    }

    /**
     * When `glUsable` is false, the GL objects are left alone and only the Vulkan objects are
     * destroyed.
     */
    void close(boolean glUsable) {
        int fbo = framebuffer;
        int tex = texture;
        int memObject = glMemory;
        long vkImage = image;
        long vkMemory = memory;
        // Fields are cleared before any deletion runs, so a repeated `close` finds zeros and does
        // nothing.
        glMemory = 0;
        texture = 0;
        framebuffer = 0;
        memory = 0;
        image = 0;
        CleanupActions cleanup = new CleanupActions();
        if (glUsable) {
            if (fbo != 0) {
                cleanup.run(() -> GL30.glDeleteFramebuffers(fbo));
            }
            if (tex != 0) {
                cleanup.run(() -> GL30.glDeleteTextures(tex));
            }
            if (memObject != 0) {
                cleanup.run(() -> EXTMemoryObject.glDeleteMemoryObjectsEXT(memObject));
            }
        }
        // The image is queued for destruction before its memory is freed.
        if (context.device != null) {
            if (vkImage != 0) {
                cleanup.run(() -> VK11.vkDestroyImage(context.device, vkImage, null));
            }
            if (vkMemory != 0) {
                cleanup.run(() -> VK11.vkFreeMemory(context.device, vkMemory, null));
            }
        }
        cleanup.finish();
    }

    private static void closeWindowsHandle(long handle) {
        // Looks up `CloseHandle` in kernel32 and calls it through JNI. A zero address or a zero
        // return is treated as failure.
        long closeHandle = WinBase.GetProcAddress(
                WinBase.GetModuleHandle("kernel32.dll"), "CloseHandle");
        if (closeHandle == 0 || JNI.callPI(handle, closeHandle) == 0) {
            throw new IllegalStateException("Could not close an exported Windows GPU handle");
        }
    }

    static void check(int result, String operation) {
        if (result != VK11.VK_SUCCESS) {
            throw new IllegalStateException(operation + " failed with VkResult " + result);
        }
    }

    /**
     * Reads only one GL error flag per call and reports it in hex, for example 1282 becomes
     * "0x502".
     */
    static void checkGl(String operation) {
        int error = GL30.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException(operation + " failed with OpenGL error 0x"
                    + Integer.toHexString(error));
        }
    }

    /**
     * Only builds the exception; each caller throws it, so the compiler can see that the path
     * ends.
     */
    static VulkanInteropBridge.UnsupportedInteropException unsupported(String reason, String message) {
        return new VulkanInteropBridge.UnsupportedInteropException(reason, message);
    }
}
