/*
 * Tags every task that createCompileTask returns with the chunk's origin, when the task carries
 * SectionCaptureAccess, so the task's capture knows which section it covers.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.SectionCaptureAccess;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public abstract class ChunkRenderDispatcherRenderChunkMixin {
    @Shadow @Final private BlockPos.MutableBlockPos f_112793_;

    @Inject(method = "createCompileTask", at = @At("RETURN"), require = 0)
    private void elaris$attachSectionOrigin(RenderRegionCache renderRegionCache,
                                            CallbackInfoReturnable<Object> cir) {
        // The instanceof check skips a null result and any task type without SectionCaptureAccess.
        // The stored origin is the value of f_112793_.m_7949_() at creation time.
        if (cir.getReturnValue() instanceof SectionCaptureAccess access) {
            access.elaris$setSectionOrigin(f_112793_.m_7949_());
        }
    }
}
