package com.lorvotix.elaris.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The block origin of the render section an Embeddium meshing task builds. remap is false because
 * the Sodium names are used as written.
 */
@Mixin(value = RenderSection.class, remap = false)
public interface EmbeddiumRenderSectionAccessor {
    @Invoker("getOriginX")
    int elaris$getOriginX();

    @Invoker("getOriginY")
    int elaris$getOriginY();

    @Invoker("getOriginZ")
    int elaris$getOriginZ();
}
