/*
 * An immutable record of one frame's metadata, validated on construction so that invalid sizes,
 * camera values or non-finite numbers never reach a frame.
 */
package com.lorvotix.elaris.client.vulkan;

public record VulkanFrameData(long number,
                              int inputWidth, int inputHeight,
                              int outputWidth, int outputHeight,
                              float jitterX, float jitterY,
                              float deltaMs,
                              float cameraNear, float cameraFar,
                              float verticalFov, float sharpness,
                              boolean reset) {
    public VulkanFrameData {
        // Output must be at least the input in each dimension: 1280x720 to 1920x1080 passes,
        // 1920x1080 to 1280x720 throws. Summing the floats rejects a NaN or infinity in any one of
        // them, and also finite values whose sum overflows. deltaMs, sharpness and jitter are
        // checked only for finiteness, not sign.
        if (inputWidth <= 0 || inputHeight <= 0 || outputWidth < inputWidth || outputHeight < inputHeight
                || !Float.isFinite(jitterX + jitterY + deltaMs + cameraNear + cameraFar + verticalFov + sharpness)
                || cameraNear <= 0f || cameraFar <= cameraNear || verticalFov <= 0f) {
            throw new IllegalArgumentException("Invalid Vulkan real-frame metadata: input=" + inputWidth + "x"
                    + inputHeight + ", output=" + outputWidth + "x" + outputHeight + ", near=" + cameraNear
                    + ", far=" + cameraFar + ", fov=" + verticalFov + ", jitter=" + jitterX + "," + jitterY
                    + ", dt=" + deltaMs + ", sharpness=" + sharpness);
        }
    }
}
