/*
 * Gives code outside Sodium's RenderSectionManager read access to two of its private fields: the
 * map of render sections keyed by long position and the chunk renderer.
 */
package com.lorvotix.elaris.mixin.sky;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * remap is false because the target names are Sodium's own, not names covered by Minecraft's
 * mappings.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public interface RenderSectionManagerAccessor {
    @Accessor("sectionByPosition")
    Long2ReferenceMap<RenderSection> elaris$getSectionByPosition();

    @Accessor("chunkRenderer")
    ChunkRenderer elaris$getChunkRenderer();
}
