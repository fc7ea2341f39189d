package com.lorvotix.elaris.client.shadow.celestia;

/**
 * Sun and moon shadows: renders the shadow maps from the light's view and hands them to the
 * terrain and entity shaders.
 */
public final class CelestiaShadowEngine {
    private static final CelestiaShadowEngine INSTANCE = new CelestiaShadowEngine();

    private CelestiaShadowEngine() {}

    public static CelestiaShadowEngine get() {
        return INSTANCE;
    }

    /** True while a shadow map is being redrawn; terrain drawn then is a shadow caster. */
    public boolean isRebuildingShadowMap() {
        return false;
    }

    /** Marks the shadow maps over a chunk column for redrawing; none is drawn yet. */
    public void markChunkDirty(int chunkX, int chunkZ) {
    }
}
