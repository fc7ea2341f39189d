/*
 * Reads the meshing task's render field as a plain Object; @Pseudo lets the mixin name a class
 * that may not be present.
 */
package com.lorvotix.elaris.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask")
public interface EmbeddiumChunkBuilderMeshingTaskAccessor {
    @Accessor("render")
    Object elaris$getRender();
}
