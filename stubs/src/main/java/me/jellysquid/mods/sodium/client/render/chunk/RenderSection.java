package me.jellysquid.mods.sodium.client.render.chunk;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.RenderSection: one 16³ chunk section. */
public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    /** Block coordinates of the section's minimum corner. */
    public int getOriginX() {
        return chunkX << 4;
    }

    public int getOriginY() {
        return chunkY << 4;
    }

    public int getOriginZ() {
        return chunkZ << 4;
    }
}
