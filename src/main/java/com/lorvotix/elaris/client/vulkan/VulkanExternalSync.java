/*
 * Two exportable Vulkan semaphores are created and each is paired with an OpenGL semaphore that
 * imports it, so the two APIs can signal each other in both directions. Each handle is exported as
 * a Win32 handle on Windows and as a file descriptor elsewhere. The constructor runs the whole
 * setup and, if any step throws, releases whatever already exists before rethrowing. Closing
 * zeroes all four fields before releasing anything, so a second close finds nothing left to free.
 */
package com.lorvotix.elaris.client.vulkan;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.EXTSemaphore;
import org.lwjgl.opengl.EXTSemaphoreFD;
import org.lwjgl.opengl.EXTSemaphoreWin32;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.linux.UNISTD;
import org.lwjgl.system.windows.WinBase;
import org.lwjgl.vulkan.KHRExternalSemaphoreFd;
import org.lwjgl.vulkan.KHRExternalSemaphoreWin32;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkExportSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreGetFdInfoKHR;
import org.lwjgl.vulkan.VkSemaphoreGetWin32HandleInfoKHR;

final class VulkanExternalSync implements AutoCloseable {
    final VulkanDeviceContext context;

    /**
     * Vulkan semaphore handles; zero means not created or already released.
     */
    long glToVk;
    long vkToGl;
    /**
     * GL semaphore names paired with the Vulkan handles above; zero has the same meaning.
     */
    int glToVkObject;
    int vkToGlObject;

    VulkanExternalSync(VulkanDeviceContext context) {
        this.context = context;
        try {
            createSemaphores();
        } catch (RuntimeException | LinkageError failure) {
            close();
            throw failure;
        }
    }

    @Override
    public void close() {
        close(GlErrorBoundary.usable());
    }

    /**
     * When glUsable is false, the GL names are dropped without deletion, but the Vulkan semaphores
     * are still destroyed if a device exists.
     */
    void close(boolean glUsable) {
        // Fields are copied to locals and cleared before any release call, so a throw during
        // cleanup or a repeated close cannot free the same handle twice; the lambdas capture only
        // these locals.
        int glGlToVk = glToVkObject;
        int glVkToGl = vkToGlObject;
        long vkGlToVk = glToVk;
        long vkVkToGl = vkToGl;
        glToVkObject = 0;
        vkToGlObject = 0;
        glToVk = 0;
        vkToGl = 0;

        CleanupActions cleanup = new CleanupActions();
        if (glUsable) {
            if (glGlToVk != 0) cleanup.run(() -> EXTSemaphore.glDeleteSemaphoresEXT(glGlToVk));
            if (glVkToGl != 0) cleanup.run(() -> EXTSemaphore.glDeleteSemaphoresEXT(glVkToGl));
        }
        if (context.device != null) {
            if (vkGlToVk != 0) {
                cleanup.run(() -> VK11.vkDestroySemaphore(context.device, vkGlToVk, null));
            }
            if (vkVkToGl != 0) {
                cleanup.run(() -> VK11.vkDestroySemaphore(context.device, vkVkToGl, null));
            }
        }
        cleanup.finish();
    }

    private void createSemaphores() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Chaining the export info through pNext makes the semaphores exportable with the
            // context's handle type; one createInfo serves both semaphores.
            VkExportSemaphoreCreateInfo exportInfo = VkExportSemaphoreCreateInfo.calloc(stack)
                    .sType$Default()
                    .handleTypes(context.semaphoreHandleType());
            VkSemaphoreCreateInfo createInfo = VkSemaphoreCreateInfo.calloc(stack)
                    .sType$Default()
                    .pNext(exportInfo.address());
            LongBuffer semaphore = stack.mallocLong(1);

            check(VK11.vkCreateSemaphore(context.device, createInfo, null, semaphore), "GL-to-Vulkan semaphore");
            // Each handle is stored at once, so if the second creation fails, the constructor's
            // close still destroys the first.
            glToVk = semaphore.get(0);
            check(VK11.vkCreateSemaphore(context.device, createInfo, null, semaphore), "Vulkan-to-GL semaphore");
            vkToGl = semaphore.get(0);

            // Both GL names exist before either import, so a failed import leaves both where close
            // can delete them.
            glToVkObject = EXTSemaphore.glGenSemaphoresEXT();
            vkToGlObject = EXTSemaphore.glGenSemaphoresEXT();

            importSemaphore(glToVk, glToVkObject, stack);
            importSemaphore(vkToGl, vkToGlObject, stack);
        }
    }

    /**
     * Exports the Vulkan semaphore's OS handle and imports it into the given GL semaphore,
     * releasing the exported handle as each branch requires.
     */
    private void importSemaphore(long semaphore, int glSemaphore, MemoryStack stack) {
        if (context.windows) {
            VkSemaphoreGetWin32HandleInfoKHR handleInfo = VkSemaphoreGetWin32HandleInfoKHR.calloc(stack)
                    .sType$Default()
                    .semaphore(semaphore)
                    .handleType(context.semaphoreHandleType());
            PointerBuffer handle = stack.mallocPointer(1);
            check(KHRExternalSemaphoreWin32.vkGetSemaphoreWin32HandleKHR(context.device, handleInfo, handle),
                    "Export semaphore handle");
            long rawHandle = handle.get(0);
            try {
                EXTSemaphoreWin32.glImportSemaphoreWin32HandleEXT(
                        glSemaphore,
                        EXTSemaphoreWin32.GL_HANDLE_TYPE_OPAQUE_WIN32_EXT,
                        rawHandle);
                checkGl("Import semaphore handle");
            } finally {
                // The Win32 handle is closed whether or not the import succeeded, so the exported
                // handle is never left open here.
                closeWindowsHandle(rawHandle);
            }
            return;
        }

        VkSemaphoreGetFdInfoKHR fdInfo = VkSemaphoreGetFdInfoKHR.calloc(stack)
                .sType$Default()
                .semaphore(semaphore)
                .handleType(context.semaphoreHandleType());
        IntBuffer fd = stack.mallocInt(1);
        check(KHRExternalSemaphoreFd.vkGetSemaphoreFdKHR(context.device, fdInfo, fd), "Export semaphore fd");
        // The fd is closed only when the import fails; after a successful import this code no
        // longer closes or tracks it.
        boolean imported = false;
        try {
            EXTSemaphoreFD.glImportSemaphoreFdEXT(
                    glSemaphore,
                    EXTSemaphoreFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT,
                    fd.get(0));
            checkGl("Import semaphore fd");
            imported = true;
        } finally {
            if (!imported) UNISTD.close(fd.get(0));
        }
    }

    /**
     * CloseHandle is looked up in kernel32 on each call and invoked through JNI; a missing symbol
     * or a zero return both throw.
     */
    private static void closeWindowsHandle(long handle) {
        long module = WinBase.GetModuleHandle("kernel32.dll");
        long closeHandle = WinBase.GetProcAddress(module, "CloseHandle");
        if (closeHandle == 0 || JNI.callPI(handle, closeHandle) == 0) {
            throw new IllegalStateException("Could not close an exported Windows GPU handle");
        }
    }

    private static void check(int result, String operation) {
        if (result != VK11.VK_SUCCESS) {
            throw new IllegalStateException(operation + " failed with VkResult " + result);
        }
    }

    /**
     * glGetError reports whichever error flag is pending, which includes one raised by the import
     * call just made.
     */
    private static void checkGl(String operation) {
        int error = GL30.glGetError();
        if (error != GL30.GL_NO_ERROR) {
            throw new IllegalStateException(
                    operation + " failed with OpenGL error 0x" + Integer.toHexString(error));
        }
    }
}
