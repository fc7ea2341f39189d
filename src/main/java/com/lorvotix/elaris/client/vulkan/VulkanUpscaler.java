package com.lorvotix.elaris.client.vulkan;

/** Vendor SDK used by the Vulkan upscaling path. */
public enum VulkanUpscaler {
    FSR31("FSR 3.1.4"),
    DLSS("DLSS SR"),
    XESS("XeSS SR");

    /**
     * Display text for the SDK, returned unchanged by label().
     */
    private final String label;

    VulkanUpscaler(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
