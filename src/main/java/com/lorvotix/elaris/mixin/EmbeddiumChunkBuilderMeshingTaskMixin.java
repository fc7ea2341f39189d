/*
 * Targets Embeddium's meshing task by class name. It uses remap = false because those methods keep
 * Embeddium's own names, and require = 0 so that a missing target simply leaves the hooks off.
 * Begin, finish and discard are the only calls made on SurfaceGeometryService.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;

import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets Embeddium's section meshing task with a surface geometry capture for the section origin;
 * the capture is discarded when the task's section cannot be read or when the task crashes.
 */
@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask")
public abstract class EmbeddiumChunkBuilderMeshingTaskMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false, require = 0)
    private void elaris$beginEmbeddiumSectionCapture(CallbackInfoReturnable<Object> cir) {
        // The origin is read through EmbeddiumRenderSectionAccessor on the task's render object.
        // When that object does not implement it, the discard branch makes sure no capture is left
        // open for this task.
        if (((EmbeddiumChunkBuilderMeshingTaskAccessor) this).elaris$getRender()
                instanceof EmbeddiumRenderSectionAccessor access) {
            SurfaceGeometryService.get().beginSectionCapture(
                    new BlockPos(access.elaris$getOriginX(), access.elaris$getOriginY(), access.elaris$getOriginZ()));
        } else {
            SurfaceGeometryService.get().discardSectionCapture();
        }
    }

    /**
     * Runs on every normal return, including after the discard branch.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false, require = 0)
    private void elaris$finishEmbeddiumSectionCapture(CallbackInfoReturnable<Object> cir) {
        SurfaceGeometryService.get().finishSectionCapture();
    }

    /**
     * fillCrashInfo's HEAD is the hook where the open capture of a crashing task is dropped.
     */
    @Inject(method = "fillCrashInfo", at = @At("HEAD"), remap = false, require = 0)
    private void elaris$discardEmbeddiumCaptureOnCrash(CallbackInfoReturnable<ReportedException> cir) {
        SurfaceGeometryService.get().discardSectionCapture();
    }
}
