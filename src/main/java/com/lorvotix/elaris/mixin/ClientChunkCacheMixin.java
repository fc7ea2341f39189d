/*
 * Forwards client chunk arrivals, chunk drops and view-radius changes to the lighting, surface
 * geometry and sky shadow services. A load is handled after the packet is applied, using the chunk
 * it produced. A drop is handled before vanilla removes the chunk. Each load and each drop also
 * marks the sky shadow chunk dirty.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.KawaseSourceRegistry;
import com.lorvotix.elaris.client.lighting.LavaLightingEngine;
import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;
import com.lorvotix.elaris.client.lighting.TorchLightingState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {
    @Shadow ClientLevel f_104411_;

    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void elaris$onChunkLoad(int x, int z, FriendlyByteBuf buf, CompoundTag tag,
                                     Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer,
                                     CallbackInfoReturnable<LevelChunk> cir) {
        // When the result is null, none of the services are told.
        LevelChunk chunk = cir.getReturnValue();
        if (chunk != null) {
            // Read once so that every service gets the same level.
            ClientLevel capturedLevel = f_104411_;
            BlockLightingManager.onChunk(capturedLevel, chunk);
            SurfaceGeometryService.get().removeChunk(x, z);
            LavaLightingEngine.get().onChunkLoaded(capturedLevel, x, z);
            TorchLightingState.get().addChunkLightSources(capturedLevel, chunk);
            KawaseSourceRegistry.get().addChunk(capturedLevel, chunk);
            CelestiaShadowEngine.get().markChunkDirty(x, z);
        }
    }

    /**
     * At HEAD the chunk is still in the cache while the services remove their data for it.
     */
    @Inject(method = "drop", at = @At("HEAD"))
    private void elaris$onChunkUnload(int x, int z, CallbackInfo ci) {
        BlockLightingManager.removeChunk(x, z);
        TorchLightingState.get().removeChunkLightSources(x, z);
        KawaseSourceRegistry.get().removeChunk(x, z);
        CelestiaShadowEngine.get().markChunkDirty(x, z);
        SurfaceGeometryService.get().removeChunk(x, z);
    }

    /**
     * After a radius change, the Kawase source registry is checked against the level's loaded
     * chunks.
     */
    @Inject(method = "updateViewRadius", at = @At("RETURN"))
    private void elaris$reconcileKawaseSources(int radius, CallbackInfo ci) {
        KawaseSourceRegistry.get().reconcileLoadedChunks(f_104411_);
    }
}
