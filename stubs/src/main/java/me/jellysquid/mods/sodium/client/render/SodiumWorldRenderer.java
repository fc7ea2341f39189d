package me.jellysquid.mods.sodium.client.render;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer: owns the section manager,
 * which reload() creates or replaces (dropping its compiled programs), adding again the sections of the loaded
 * chunks. The game calls reload() when a level is set, before any section or draw call, and when all chunks are
 * reloaded (F3+A).
 */
public class SodiumWorldRenderer {
    private final Set<List<Integer>> loaded = new LinkedHashSet<>();
    private RenderSectionManager renderSectionManager;

    public void reload() {
        if (renderSectionManager != null) {
            renderSectionManager.destroy();
        }
        renderSectionManager = new RenderSectionManager(new ShaderChunkRenderer());
        loaded.forEach(section -> renderSectionManager.onSectionAdded(section.get(0), section.get(1), section.get(2)));
    }

    public void onSectionAdded(int x, int y, int z) {
        manager().onSectionAdded(x, y, z);
        loaded.add(List.of(x, y, z));
    }

    public void onSectionRemoved(int x, int y, int z) {
        manager().onSectionRemoved(x, y, z);
        loaded.remove(List.of(x, y, z));
    }

    public void drawChunkLayer(TerrainRenderPass pass, Matrix4fc projection, Matrix4fc modelView, Runnable drawCommands) {
        manager().renderLayer(projection, modelView, pass, drawCommands);
    }

    private RenderSectionManager manager() {
        if (renderSectionManager == null) {
            throw new IllegalStateException("SodiumWorldRenderer.reload() has not been called");
        }
        return renderSectionManager;
    }
}
