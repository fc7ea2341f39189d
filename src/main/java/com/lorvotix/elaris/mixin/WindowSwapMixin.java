/*
 * Calls ElarisEngine.beforeSwap as Window.updateDisplay starts and ElarisEngine.afterSwap when it
 * returns, so engine code brackets each frame's swap.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Paces each frame's buffer swap, and reports it done, for ElarisEngine. */
@Mixin(Window.class)
public abstract class WindowSwapMixin {
    /**
     * HEAD runs before the swap inside updateDisplay.
     */
    @Inject(method = "updateDisplay", at = @At("HEAD"))
    private void elaris$beforeSwap(CallbackInfo ci) {
        ElarisEngine.beforeSwap();
    }

    /**
     * RETURN runs once updateDisplay, and its swap, has finished.
     */
    @Inject(method = "updateDisplay", at = @At("RETURN"))
    private void elaris$afterSwap(CallbackInfo ci) {
        ElarisEngine.afterSwap();
    }
}
