package com.lorvotix.elaris.client.vulkan;

/** DLSS transformer model presets with their display labels. M is the DLSS 4.5 model. */
public enum DlssModel {
    TRANSFORMER_K(11, "DLSS 4 / K"),
    TRANSFORMER_M(13, "DLSS 4.5 / M");

    /**
     * Numeric preset passed with each model; K carries 11 and M carries 13.
     */
    private final int preset;
    private final String label;

    DlssModel(int preset, String label) {
        this.preset = preset;
        this.label = label;
    }

    public int preset() {
        return preset;
    }

    public String label() {
        return label;
    }
}
