/*
 * Makes Camera.isDetached answer true while a planar reflection world pass renders, and leaves the
 * answer to vanilla at all other times.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * With require = 0, a failed match leaves the hook out instead of failing the load.
     */
    @Inject(method = "isDetached", at = @At("HEAD"), cancellable = true, require = 0)
    private void elaris$renderPlayerInReflection(CallbackInfoReturnable<Boolean> cir) {
        if (PlanarReflectionManager.isRenderingWorldPass()) cir.setReturnValue(true);
    }
}
