package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.KawaseSourceRegistry;
import com.lorvotix.elaris.client.lighting.LavaLightingEngine;
import com.lorvotix.elaris.client.lighting.PlayerActionTracker;
import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;
import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.client.water.WaterHighRenderer;

import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class ClientLevelMixin {

    /**
     * Runs before vanilla ticks. TorchLightingState ticks before LavaLightingEngine, which reads
     * its enabled flag.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void elaris$tick(BooleanSupplier runTask, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        BlockLightingManager.tick(level);
        TorchLightingState.get().tick(level);
        LavaLightingEngine.get().tick(level, TorchLightingState.get().isEnabled());
        SurfaceGeometryService.get().tick(level);
    }

    /**
     * Only these three systems are told about an unload here. Torch, shadow and surface state are
     * cleared in ClientChunkCacheMixin.drop.
     */
    @Inject(method = "unload", at = @At("HEAD"))
    private void elaris$unloadLavaLightChunk(LevelChunk chunk, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        BlockLightingManager.removeChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        KawaseSourceRegistry.get().removeChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        LavaLightingEngine.get().onChunkUnloaded(level, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }

    /**
     * Runs as a changed block reaches the renderer. The torch sources follow the change (at once
     * when the player made it or flag 8 re-renders it at once); when the block's light changes,
     * the block light test and the bloom sources index its column again. The water's column and
     * section are worked out again. The sky shadows over its chunk, the vanilla volume and the
     * shadows of the local lights that reach it are drawn again.
     */
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void elaris$trackBlockChange(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        TorchLightingState.get().trackBlockTransition(level, pos, oldState, newState,
                PlayerActionTracker.isActive(), (flags & 8) != 0);
        if (oldState.m_60791_() != newState.m_60791_()) {
            LevelChunk chunk = level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            BlockLightingManager.onChunk(level, chunk);
            KawaseSourceRegistry.get().addChunk(level, chunk);
        }
        WaterHighRenderer.changed(pos);
        WaterSurfaceRenderer.changed(pos);
        CelestiaShadowEngine.get().markChunkDirty(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        GpuShadowVanilla.requestRebake();
        ElarisGpuShadows.blockChanged(pos);
    }
}
