package com.lorvotix.elaris.client.reflection;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** Which terrain pass draws the water: the translucent one. */
public final class WaterTerrainPass {
    private WaterTerrainPass() {}

    public static boolean is(TerrainRenderPass pass) {
        return pass == DefaultTerrainRenderPasses.TRANSLUCENT;
    }
}
