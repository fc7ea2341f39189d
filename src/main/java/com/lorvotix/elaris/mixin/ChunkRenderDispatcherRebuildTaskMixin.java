/*
 * Stores a section origin on each rebuild task through SectionCaptureAccess.
 * ChunkRenderDispatcherRenderChunkMixin sets the origin when the task is created, and compile
 * passes it to SurfaceGeometryService when it starts.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.SectionCaptureAccess;
import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;

import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets the vanilla section rebuild's {@code compile} with a surface geometry capture for the
 * section origin attached to this task.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask")
public abstract class ChunkRenderDispatcherRebuildTaskMixin implements SectionCaptureAccess {
    /**
     * Null until set, and a null is handed to beginSectionCapture unchanged.
     */
    @Unique @Nullable private BlockPos elaris$sectionOrigin;

    @Override public void elaris$setSectionOrigin(@Nullable BlockPos origin) { this.elaris$sectionOrigin = origin; }
    @Override @Nullable public BlockPos elaris$getSectionOrigin() { return elaris$sectionOrigin; }

    /**
     * With require = 0, a compile that cannot be matched leaves capture inactive for vanilla
     * rebuilds instead of failing the load.
     */
    @Inject(method = "compile", at = @At("HEAD"), require = 0)
    private void elaris$beginSectionCapture(float cameraX, float cameraY, float cameraZ,
                                            ChunkBufferBuilderPack buffers,
                                            CallbackInfoReturnable<Object> cir) {
        SurfaceGeometryService.get().beginSectionCapture(elaris$sectionOrigin);
    }

    /**
     * Reached only on a normal return; if compile throws, this mixin does not call
     * finishSectionCapture.
     */
    @Inject(method = "compile", at = @At("RETURN"), require = 0)
    private void elaris$finishSectionCapture(float cameraX, float cameraY, float cameraZ,
                                             ChunkBufferBuilderPack buffers,
                                             CallbackInfoReturnable<Object> cir) {
        SurfaceGeometryService.get().finishSectionCapture();
    }
}
