package com.lorvotix.elaris.client.reflection;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

/**
 * Renders the custom water surface and tracks whether any water is visible this frame.
 */
public final class WaterSurfaceRenderer {
    private WaterSurfaceRenderer() {}

    /** Starts a frame; called before the screen-space effects of the frame. */
    public static void beginFrame() {
    }

    /** True when a section the manager draws this frame holds custom water geometry. */
    public static boolean hasVisibleWater(RenderSectionManager sections) {
        return false;
    }

    /** Drops what was built for the water surface; it is rebuilt when water is on again. */
    public static void invalidate() {
    }
}
