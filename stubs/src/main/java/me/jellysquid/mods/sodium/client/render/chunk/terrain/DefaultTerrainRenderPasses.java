package me.jellysquid.mods.sodium.client.render.chunk.terrain;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses. */
public final class DefaultTerrainRenderPasses {
    /**
     * Passes here are built from names; Sodium builds them from the game's render types.
     */
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false, false);
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", false, true);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent", true, false);

    private DefaultTerrainRenderPasses() {
    }
}
