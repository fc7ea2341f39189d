/*
 * Hooks the frame upload of an animated sprite so PbrMaterialResources.updateFrame gets a value
 * read from the owning SpriteContents and the frame index.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.material.PbrMaterialResources;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The PBR material maps follow each animated block sprite to the frame the atlas shows. */
@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimatedTexture")
public abstract class SpriteAnimationMixin {
    /**
     * Shadows the enclosing SpriteContents of this inner class, so the hook can reach the sprite
     * it animates.
     */
    @Shadow @Final SpriteContents this$0;

    /**
     * HEAD runs before the frame's pixels go to the atlas, so the material maps switch to the same
     * frame index.
     */
    @Inject(method = "uploadFrame", at = @At("HEAD"))
    private void elaris$followFrame(int x, int y, int frame, CallbackInfo ci) {
        PbrMaterialResources.updateFrame(this$0.m_246162_(), frame);
    }
}
