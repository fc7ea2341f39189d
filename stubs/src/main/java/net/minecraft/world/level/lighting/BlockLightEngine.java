package net.minecraft.world.level.lighting;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's net.minecraft.world.level.lighting.BlockLightEngine: only the emission lookup. */
public class BlockLightEngine implements LayerLightEventListener {
    /** The light a block state emits at the packed position (mixin target, Mojang name). */
    public int getEmission(long packedPos, BlockState state) {
        return state.m_60791_();
    }
}
