/*
 * Wraps the call in the chunk manager's renderLayer that makes the chunk renderer draw one terrain
 * pass, so that draw goes through GpuCutoutPrepass instead of running directly. The original call
 * is handed over as a Runnable, so a pass's terrain is drawn only when, and as often as,
 * GpuCutoutPrepass.draw runs it.
 */
package com.lorvotix.elaris.mixin.sky;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lorvotix.elaris.client.shadow.gpu.GpuCutoutPrepass;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The chunk renderer draws each terrain pass through GpuCutoutPrepass, which draws the cutout pass twice while on. */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerCutoutPrepassMixin {
    @WrapOperation(method = "renderLayer", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/ChunkRenderer;render(Lorg/joml/Matrix4fc;Lorg/joml/Matrix4fc;Lme/jellysquid/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;Ljava/lang/Runnable;)V"))
    private void elaris$drawCutoutTwice(ChunkRenderer renderer, Matrix4fc projection, Matrix4fc modelView, TerrainRenderPass pass,
                                        Runnable commands, Operation<Void> original) {
        // The lambda passes every argument through unchanged; if original.call were dropped, the
        // pass would not be drawn.
        GpuCutoutPrepass.draw(pass, () -> original.call(renderer, projection, modelView, pass, commands));
    }
}
