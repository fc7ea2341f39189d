/*
 * Keeps the mod's lighting, bloom and shadow state in step with the client's world by hooking
 * three Minecraft methods. After setLevel or clearLevel return, each hook releases GPU render
 * resources and points the source registry, shadow engine and lava engine at the new level, or at
 * null when the world is cleared. At the start of close, the same release runs, but the shadow
 * engine is closed instead of moved to another world. A flag set by close makes every hook return
 * early afterwards.
 */
package com.lorvotix.elaris.mixin.sky;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.KawaseBloomRenderer;
import com.lorvotix.elaris.client.lighting.KawaseSourceRegistry;
import com.lorvotix.elaris.client.lighting.LavaLightingEngine;
import com.lorvotix.elaris.client.pipeline.RenderResourceLifecycle;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftSkyShadowLifecycleMixin {
    /**
     * Set only by close and never cleared here, so after shutdown no hook releases resources a
     * second time or rebinds state to a world.
     */
    @Unique
    private boolean elaris$renderResourcesClosed;

    /**
     * Runs at RETURN, so it acts only once vanilla has finished switching to the new level.
     */
    @Inject(method = "setLevel", at = @At("RETURN"))
    private void elaris$changeSkyShadowWorld(ClientLevel level, CallbackInfo ci) {
        if (this.elaris$renderResourcesClosed) {
            return;
        }

        // Releases the render resources built for the previous world before the engines below are
        // given the new level.
        RenderResourceLifecycle.release((Minecraft)(Object)this);
        ElarisGpuShadows.releaseResources();
        GpuShadowVanilla.releaseResources();
        KawaseBloomRenderer.releaseResources();
        KawaseSourceRegistry.get().setLevel(level);
        CelestiaShadowEngine.get().onWorldChanged(level);
        LavaLightingEngine.get().reset(level);
        BlockLightingManager.clear();
    }

    /**
     * Same teardown as setLevel, but every engine is given null, so no world stays attached after
     * the client clears its level.
     */
    @Inject(method = "clearLevel(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("RETURN"))
    private void elaris$clearSkyShadowWorld(Screen screen, CallbackInfo ci) {
        if (this.elaris$renderResourcesClosed) {
            return;
        }

        RenderResourceLifecycle.release((Minecraft)(Object)this);
        ElarisGpuShadows.releaseResources();
        GpuShadowVanilla.releaseResources();
        KawaseBloomRenderer.releaseResources();
        KawaseSourceRegistry.get().setLevel(null);
        CelestiaShadowEngine.get().onWorldChanged(null);
        LavaLightingEngine.get().reset(null);
        BlockLightingManager.clear();
    }

    /**
     * Injected at HEAD, so the mod's resources are released before vanilla close goes on with
     * shutdown.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void elaris$closeRenderResources(CallbackInfo ci) {
        if (this.elaris$renderResourcesClosed) {
            return;
        }
        // Set before any release, so a repeated close call, or a level change during shutdown,
        // takes the early return.
        this.elaris$renderResourcesClosed = true;

        RenderResourceLifecycle.release((Minecraft)(Object)this);
        ElarisGpuShadows.releaseResources();
        GpuShadowVanilla.releaseResources();
        KawaseBloomRenderer.releaseResources();
        KawaseSourceRegistry.get().setLevel(null);
        // Unlike the level hooks, this closes the shadow engine outright rather than reporting a
        // world change.
        CelestiaShadowEngine.get().close();
        LavaLightingEngine.get().reset(null);
        BlockLightingManager.clear();
    }
}
