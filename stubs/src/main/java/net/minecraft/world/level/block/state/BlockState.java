package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block's state (no properties). */
public class BlockState {
    private final Block block;
    private final int lightEmission;
    private final FluidState fluidState;
    private final boolean occludes;

    public BlockState(Block block, int lightEmission, FluidState fluidState, boolean occludes) {
        this.block = block;
        this.lightEmission = lightEmission;
        this.fluidState = fluidState;
        this.occludes = occludes;
    }

    public Block m_60734_() {
        return block;
    }

    public FluidState m_60819_() {
        return fluidState;
    }

    /** The block light level this state emits, 0 to 15. */
    public int m_60791_() {
        return lightEmission;
    }

    /** canOcclude: the state is a full opaque cube that hides what is behind it. */
    public boolean m_60815_() {
        return occludes;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
