/*
 * Cancels the game's sky and cloud draws at their head during any shadow capture pass, or when the
 * Elaris renderer reports it drew. Otherwise the game's own draw goes on. Both renderers get the
 * matrix read from the pose stack, the projection and the partial tick.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.atmosphere.ElarisCloudRenderer;
import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Elaris sky and clouds take the place of the game's where the game draws them, in the main view
 * only: a shadow capture pass draws neither.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererSkyMixin {
    @Inject(method = "renderSky", at = @At("HEAD"), cancellable = true)
    private void elaris$renderSky(PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera,
                                  boolean foggy, Runnable fogSetup, CallbackInfo ci) {
        // The || short-circuits: in a shadow capture pass the Elaris sky is never called and the
        // vanilla sky is cancelled too. A false return from render leaves the vanilla sky to draw.
        if (ElarisEngine.isAnyShadowCapturePass() || ElarisSkyRenderer.render(poseStack.m_85850_().m_252922_(), projection, partialTick, camera)) ci.cancel();
    }

    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void elaris$renderClouds(PoseStack poseStack, Matrix4f projection, float partialTick,
                                     double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        // Same rule as the sky, with the camera position passed as doubles. A false return lets
        // the game draw its own clouds.
        if (ElarisEngine.isAnyShadowCapturePass() || ElarisCloudRenderer.get().render(poseStack.m_85850_().m_252922_(), projection, partialTick,
                cameraX, cameraY, cameraZ)) ci.cancel();
    }
}
