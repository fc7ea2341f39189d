package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: the stand-in has no biomes. */
public final class BiomeColors {
    private static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    private BiomeColors() {}

    /** Every position has the game's default water colour. */
    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER_COLOR;
    }
}
