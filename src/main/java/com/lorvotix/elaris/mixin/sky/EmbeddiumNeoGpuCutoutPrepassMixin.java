/*
 * Sets GL depth, color and blend state right after each terrain pass starts drawing, and restores
 * it when the pass ends. Water passes draw into the shared water target while a scaled or late
 * reflection pass is active, and into the client's target otherwise. They depth-test with LEQUAL
 * and write depth unless a late resolve is active. GpuCutoutPrepass splits the cutout pass into a
 * depth-only prepass and a color pass that shades only fragments matching that depth. Both
 * injections use require = 0, so they are skipped silently when their target is not found.
 */
package com.lorvotix.elaris.mixin.sky;

import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.reflection.WaterTerrainPass;
import com.lorvotix.elaris.client.shadow.gpu.GpuCutoutPrepass;
import com.mojang.blaze3d.systems.RenderSystem;

import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShaderChunkRenderer.class, remap = false)
public abstract class EmbeddiumNeoGpuCutoutPrepassMixin {

    /**
     * Injected after startDrawing, so these settings replace whatever state the pass itself set
     * up.
     */
    @Inject(method = "begin", at = @At(
            value = "INVOKE",
            target = "Lme/jellysquid/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;startDrawing()V",
            shift = At.Shift.AFTER
    ), require = 0)
    private void elaris$configureNeoGpuCutoutDepthState(TerrainRenderPass pass, CallbackInfo ci) {
        if (WaterTerrainPass.is(pass)) {
            if (WaterSurfaceState.isScaledPassActive()
                    || WaterSurfaceState.isLateReflectionPassActive()) {
                SharedPostResources.bindWaterRenderTarget();
            } else {
                Minecraft.m_91087_().m_91385_().m_83947_(true);
            }
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth writes are off only during a late resolve, and the end hook turns them back on
            // for water passes.
            RenderSystem.depthMask(!WaterSurfaceState.isLateResolvePassActive());
            // The early return keeps water passes out of the cutout handling below.
            return;
        }
        if (pass == DefaultTerrainRenderPasses.CUTOUT) {
            if (GpuCutoutPrepass.isDepthPrepass()) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
                // The prepass only lays down depth: every color channel is masked and blending is
                // off.
                RenderSystem.colorMask(false, false, false, false);
                RenderSystem.disableBlend();
            } else if (GpuCutoutPrepass.isColorPass()) {
                RenderSystem.enableDepthTest();
                // EQUAL passes only fragments at exactly the depth the prepass stored, so the
                // nearest cutout surface shades each pixel once. Depth writes are off because the
                // depth values already exist.
                RenderSystem.depthFunc(GL11.GL_EQUAL);
                RenderSystem.depthMask(false);
                RenderSystem.colorMask(true, true, true, true);
            }
        }
    }

    @Inject(method = "end", at = @At("RETURN"), require = 0)
    private void elaris$restoreNeoGpuCutoutDepthState(TerrainRenderPass pass, CallbackInfo ci) {
        if (WaterTerrainPass.is(pass)) {
            // Depth writes are always turned back on after a water pass, because begin may have
            // disabled them.
            RenderSystem.depthMask(true);
        }
        if (pass != DefaultTerrainRenderPasses.CUTOUT
                || (!GpuCutoutPrepass.isDepthPrepass() && !GpuCutoutPrepass.isColorPass())) {
            return;
        }
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }
}
