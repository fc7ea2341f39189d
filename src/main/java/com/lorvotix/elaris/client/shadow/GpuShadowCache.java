package com.lorvotix.elaris.client.shadow;

import java.util.Arrays;

/**
 * Which local shadows are current: the light each atlas tile holds the faces of (by packed block
 * position) and whether the baked hard volume needs a full bake.
 */
public final class GpuShadowCache {
    private static final GpuShadowCache INSTANCE = new GpuShadowCache();
    private static final long NONE = Long.MIN_VALUE;
    private final long[] tiles = new long[ElarisGpuShadows.MAX_LIGHTS];
    private boolean volumeDirty = true;

    private GpuShadowCache() {
        Arrays.fill(tiles, NONE);
    }

    public static GpuShadowCache get() {
        return INSTANCE;
    }

    /** Forgets every tile and the volume, so all of them are drawn and baked again. */
    public void markAllDirty() {
        Arrays.fill(tiles, NONE);
        volumeDirty = true;
    }

    /** Forgets the tile, so it is drawn again, and has the volume baked whole again. */
    void forget(int tile) {
        tiles[tile] = NONE;
        volumeDirty = true;
    }

    /** Whether the tile holds the faces of the light at the packed position. */
    boolean holds(int tile, long light) {
        return tiles[tile] == light;
    }

    void hold(int tile, long light) {
        tiles[tile] = light;
    }

    /** True once after markAllDirty: the volume is baked whole. */
    boolean takeVolumeDirty() {
        boolean dirty = volumeDirty;
        volumeDirty = false;
        return dirty;
    }
}
