/*
 * Reads the private RenderSectionManager out of Sodium's world renderer, which makes
 * RenderSectionManagerAccessor's section map and chunk renderer reachable.
 */
package com.lorvotix.elaris.mixin.sky;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererAccessor {
    @Accessor("renderSectionManager")
    RenderSectionManager elaris$getRenderSectionManager();
}
