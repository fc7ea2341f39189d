package net.minecraft.world.level.block;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's net.minecraft.world.level.block.Block: an id and its one state. */
public class Block implements ItemLike {
    private final String id;
    private final BlockState defaultState;

    public Block(String id, int lightEmission, FluidState fluidState) {
        this(id, lightEmission, fluidState, true);
    }

    /** occludes: whether the block is a full opaque cube, as the game's canOcclude gives. */
    public Block(String id, int lightEmission, FluidState fluidState, boolean occludes) {
        this.id = id;
        this.defaultState = new BlockState(this, lightEmission, fluidState, occludes);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
