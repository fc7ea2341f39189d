package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks Elaris and the stand-in
 * client name, with the game's light emission and occlusion. Blocks whose identity the code does not reveal are
 * named by their field.
 */
public final class Blocks {
    private static final FluidState NO_FLUID = new FluidState(new Fluid(Set.of()));
    private static final FluidState WATER_FLUID = new FluidState(new Fluid(Set.of(FluidTags.f_13131_)));
    private static final FluidState LAVA_FLUID = new FluidState(new Fluid(Set.of(FluidTags.f_13132_)));

    public static final Block f_50016_ = new Block("minecraft:air", 0, NO_FLUID, false);
    public static final Block f_50069_ = new Block("minecraft:stone", 0, NO_FLUID);
    public static final Block f_49990_ = new Block("minecraft:water", 0, WATER_FLUID, false);
    public static final Block f_49991_ = new Block("minecraft:lava", 15, LAVA_FLUID, false);
    public static final Block f_50081_ = new Block("minecraft:torch", 14, NO_FLUID, false);
    public static final Block f_50141_ = new Block("minecraft:glowstone", 15, NO_FLUID);
    public static final Block f_50386_ = new Block("minecraft:sea_lantern", 15, NO_FLUID);
    public static final Block f_50050_ = new Block("minecraft:oak_leaves", 0, NO_FLUID, false);
    public static final Block f_49992_ = new Block("f_49992_", 0, NO_FLUID);
    public static final Block f_50062_ = new Block("f_50062_", 0, NO_FLUID);
    public static final Block f_50472_ = new Block("f_50472_", 0, NO_FLUID);
    public static final Block f_50495_ = new Block("f_50495_", 0, NO_FLUID);
    public static final Block f_50501_ = new Block("f_50501_", 0, NO_FLUID);
    public static final Block f_50504_ = new Block("f_50504_", 0, NO_FLUID);

    private Blocks() {}
}
