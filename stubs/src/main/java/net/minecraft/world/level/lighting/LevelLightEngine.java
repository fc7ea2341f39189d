package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: a level's light
 * engine with its block light layer. A checked block's own light is worked out again through the
 * block engine's emission; light does not spread to other blocks.
 */
public class LevelLightEngine {
    private final Level level;
    private final BlockLightEngine blockEngine = new BlockLightEngine();
    private final Map<BlockPos, Integer> blockLight = new HashMap<>();

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    /** Works out the light of the block at pos again (checkBlock). */
    public void m_7174_(BlockPos pos) {
        blockLight.put(pos.m_7949_(), blockEngine.getEmission(pos.m_121878_(), level.m_8055_(pos)));
    }

    /** The engine of the layer (getLayerListener). */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        return blockEngine;
    }

    /** Stand-in client hook: the block light last worked out at pos, or null if it never was. */
    public Integer checkedLight(BlockPos pos) {
        return blockLight.get(pos);
    }
}
