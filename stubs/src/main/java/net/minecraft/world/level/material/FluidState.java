package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block. */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }
}
