package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: every position is in the plains. */
public final class BiomeColors {
    private static final int DEFAULT_WATER_COLOR = 0x3F76E4;
    private static final int PLAINS_FOLIAGE_COLOR = 0x77AB2F;

    private BiomeColors() {}

    /** Every position has the game's default water colour. */
    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER_COLOR;
    }

    /** The plains' foliage colour (getAverageFoliageColor), which the game's block colours give leaves. */
    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        return PLAINS_FOLIAGE_COLOR;
    }
}
