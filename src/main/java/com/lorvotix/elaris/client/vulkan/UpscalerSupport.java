/*
 * Decides whether an upscaler backend can run on the adapter behind the current OpenGL context,
 * returning a short reason code or an empty string when it can. unavailableReason caches the
 * vendor and RTX flags per GLCapabilities object, so they are re-read only after the current
 * context changes. It then checks the vendor rules, then Windows on amd64, then the required GL
 * extensions. available and require both delegate to it, and require turns a non-empty reason into
 * an exception carrying that code.
 */
package com.lorvotix.elaris.client.vulkan;

import java.util.Locale;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.Platform;

/** Upscaler capability probes for the current OpenGL adapter. */
public final class UpscalerSupport {
    private static GLCapabilities checked;
    public enum Vendor { INTEL, NVIDIA, AMD, OTHER }
    private static Vendor vendor = Vendor.OTHER;
    private static boolean rtx;

    private UpscalerSupport() {
    }

    public static Vendor identify(String vendor, String renderer) {
        // Nvidia is tested first, so a string naming both nvidia and intel yields NVIDIA; for
        // example, "ATI Technologies Inc." plus "Radeon RX" yields AMD.
        String text = (vendor + ' ' + renderer).toLowerCase(Locale.ROOT);
        if (text.contains("nvidia")) return Vendor.NVIDIA;
        if (text.contains("intel")) return Vendor.INTEL;
        if (text.contains("amd") || text.contains("ati technologies") || text.contains("radeon")) {
            return Vendor.AMD;
        }
        return Vendor.OTHER;
    }

    public static boolean vendorAllows(VulkanUpscaler backend, Vendor vendor, boolean rtx) {
        return switch (backend) {
            case FSR31 -> true;
            case DLSS -> vendor == Vendor.NVIDIA && rtx;
            case XESS -> vendor == Vendor.INTEL;
        };
    }

    public static boolean hasContext() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /** Empty means the backend is available on the current adapter. */
    public static String unavailableReason(VulkanUpscaler backend) {
        if (!hasContext()) return "device";
        GLCapabilities gl = GL.getCapabilities();
        // Identity comparison: a different context object, even on the same adapter, re-queries
        // the vendor and renderer strings.
        if (checked != gl) {
            String renderer = GL11.glGetString(GL11.GL_RENDERER);
            vendor = identify(GL11.glGetString(GL11.GL_VENDOR), renderer);
            rtx = renderer != null && renderer.toUpperCase(Locale.ROOT).contains("RTX");
            checked = gl;
        }
        if (!vendorAllows(backend, vendor, rtx)) {
            // FSR31 never reaches this point. XESS reports vendor_intel; DLSS reports rtx on a
            // non-RTX Nvidia adapter and vendor_nvidia on any other vendor.
            return backend == VulkanUpscaler.XESS ? "vendor_intel"
                    : vendor == Vendor.NVIDIA ? "rtx" : "vendor_nvidia";
        }
        // The vendor is checked before the platform, so a wrong vendor is reported even on a
        // non-Windows system.
        if (Platform.get() != Platform.WINDOWS || !System.getProperty("os.arch", "").equals("amd64")) {
            return "platform";
        }
        // All four EXT memory and semaphore extensions are needed, plus texture storage from GL
        // 4.2 or ARB, plus GL 3.3 or both the timer-query and explicit-attrib-location ARB
        // extensions.
        if (!gl.GL_EXT_memory_object || !gl.GL_EXT_semaphore || !gl.GL_EXT_memory_object_win32
                || !gl.GL_EXT_semaphore_win32 || (!gl.OpenGL42 && !gl.GL_ARB_texture_storage)
                || (!gl.OpenGL33 && (!gl.GL_ARB_timer_query || !gl.GL_ARB_explicit_attrib_location))) {
            return "gl_extensions";
        }
        return "";
    }

    public static boolean available(VulkanUpscaler backend) {
        return unavailableReason(backend).isEmpty();
    }

    static void require(VulkanUpscaler backend) {
        String reason = unavailableReason(backend);
        if (!reason.isEmpty()) {
            throw VulkanDeviceContext.unsupported(reason,
                    "Selected SDK is unavailable on the active OpenGL adapter (" + reason + ")");
        }
    }
}
