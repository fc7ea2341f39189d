package com.lorvotix.elaris.client.vulkan;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRRobustness;

/** OpenGL error boundary for a borrowed context. */
final class GlErrorBoundary {
    private static final Set<Integer> reported = new HashSet<>();
    private static GLCapabilities lostContext;

    private GlErrorBoundary() {
    }

    /** Checks only the now-current context because LWJGL capabilities are local to each context. */
    static boolean usable() {
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            if (lostContext == capabilities) {
                return false;
            }
            // The reset status is queried only when KHR_robustness is present; without it, a lost
            // context is not detected here.
            if (capabilities.GL_KHR_robustness
                    && KHRRobustness.glGetGraphicsResetStatus() != GL11.GL_NO_ERROR) {
                lostContext = capabilities;
                return false;
            }
            return true;
        } catch (IllegalStateException | LinkageError ignored) {
            // No current context or a missing entry point counts as unusable.
            return false;
        }
    }

    /** Drains error flags left over from earlier work; a lost context aborts the operation. */
    static void begin(String operation) {
        // Reads at most 16 flags, so an error that never clears refuses the operation instead of
        // looping forever.
        for (int i = 0; i < 16; i++) {
            int error = GL11.glGetError();
            if (error == GL11.GL_NO_ERROR) {
                return;
            }
            if (error == KHRRobustness.GL_CONTEXT_LOST) {
                // Remembered so later usable() calls on this same context return false without
                // querying it again.
                lostContext = GL.getCapabilities();
                throw VulkanDeviceContext.unsupported("gl_context", "The OpenGL context was lost");
            }
            // Each error code is logged once for the whole process, not on every operation that
            // finds it.
            if (reported.add(error)) {
                System.getLogger("Elaris/Vulkan").log(System.Logger.Level.WARNING,
                        "Pre-existing OpenGL error 0x" + Integer.toHexString(error)
                                + " before " + operation
                                + "; the flag was already set before this operation");
            }
        }
        throw new IllegalStateException("OpenGL error flags did not clear before " + operation);
    }
}
