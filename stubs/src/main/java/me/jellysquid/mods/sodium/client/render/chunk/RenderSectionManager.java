package me.jellysquid.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager: the loaded sections,
 * keyed by packed section position (x 22 bits, z 22 bits, y 20 bits), and the chunk renderer.
 */
public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final ChunkRenderer chunkRenderer;

    public RenderSectionManager(ChunkRenderer chunkRenderer) {
        this.chunkRenderer = chunkRenderer;
    }

    public static long sectionKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public void onSectionAdded(int x, int y, int z) {
        sectionByPosition.computeIfAbsent(sectionKey(x, y, z), key -> new RenderSection(x, y, z));
    }

    public void onSectionRemoved(int x, int y, int z) {
        sectionByPosition.remove(sectionKey(x, y, z));
    }

    /**
     * In this stub the chunk renderer just runs the caller's draw commands, while Sodium's manager
     * first builds the lists of visible sections to draw.
     */
    public void renderLayer(Matrix4fc projection, Matrix4fc modelView, TerrainRenderPass pass, Runnable drawCommands) {
        chunkRenderer.render(projection, modelView, pass, drawCommands);
    }

    public void destroy() {
        sectionByPosition.clear();
        chunkRenderer.delete();
    }
}
