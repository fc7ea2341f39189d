/*
 * Hooks the end of Sodium's world renderer reload to invalidate sky shadows, so shadows baked
 * before the reload are not reused.
 */
package com.lorvotix.elaris.mixin.sky;

import com.lorvotix.elaris.client.shadow.GpuShadowCache;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumWorldRendererReloadMixin {

    /**
     * After a Sodium reload, marks all cached sky shadows dirty and requests a rebake.
     */
    @Inject(method = "reload", at = @At("RETURN"))
    private void elaris$invalidateSkyShadowsAfterReload(CallbackInfo ci) {
        GpuShadowCache.get().markAllDirty();
        // The vanilla GPU shadow path is asked to rebake only when its configuration enables it,
        // while the cache and the celestial engine are marked dirty in every case.
        if (GpuShadowVanilla.isConfiguredEnabled()) {
            GpuShadowVanilla.requestRebake();
        }
        CelestiaShadowEngine.get().markAllDirty();
    }
}
