/*
 * Calls ElarisEngine.beginHand as GameRenderer.renderItemInHand starts and ElarisEngine.endHand as
 * it returns, so the engine can tell the hand's draws apart from the level's.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets the first-person hand, drawn over the world after the level, for ElarisEngine. */
@Mixin(GameRenderer.class)
public abstract class GameRendererHandMixin {
    /**
     * HEAD runs before any of the hand is drawn, so each of its draw calls falls after beginHand.
     */
    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void elaris$beginHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        ElarisEngine.beginHand();
    }

    /**
     * RETURN fires at each normal return, after all of the hand's draws, so the engine sees them
     * as complete.
     */
    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void elaris$endHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        ElarisEngine.endHand();
    }
}
