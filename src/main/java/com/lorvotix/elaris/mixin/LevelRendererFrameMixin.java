package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.temporal.EntityGeometryHistory;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins ElarisEngine to the level draw: its frame start before the level (where a synthetic frame
 * may replace the level), the shadowless scene after it, and the geometry history around each
 * entity.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererFrameMixin {
    @Inject(method = "m_109599_", at = @At("HEAD"), cancellable = true)
    private void elaris$beginLevel(PoseStack poseStack, float partialTick, long finishNanos, boolean renderBlockOutline,
                                   Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection,
                                   CallbackInfo ci) {
        if (ElarisEngine.beforeLevel(poseStack, camera, projection)) ci.cancel();
    }

    @Inject(method = "m_109599_", at = @At("RETURN"))
    private void elaris$endLevel(CallbackInfo ci) {
        ElarisEngine.afterLevelDraw();
    }

    /**
     * Each entity the geometry history can track is drawn through its recording buffers, in the main
     * view only: a shadow capture or the mirrored world pass records nothing.
     */
    @WrapOperation(method = "renderEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void elaris$trackEntity(EntityRenderDispatcher dispatcher, Entity entity, double x, double y, double z, float yaw,
                                    float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light,
                                    Operation<Void> original) {
        if (ElarisEngine.isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()
                || !EntityGeometryHistory.canTrack(entity)) {
            original.call(dispatcher, entity, x, y, z, yaw, partialTick, poseStack, buffers, light);
            return;
        }
        MultiBufferSource tracked = EntityGeometryHistory.begin(entity, buffers);
        try {
            original.call(dispatcher, entity, x, y, z, yaw, partialTick, poseStack, tracked, light);
        } finally {
            EntityGeometryHistory.finish();
        }
    }
}
