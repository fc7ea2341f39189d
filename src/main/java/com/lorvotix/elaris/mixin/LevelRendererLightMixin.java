package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.shadow.flood.CpuShadowsEngine;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The light of the local light sources worked out on the CPU reaches the terrain's vertices with the game's. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererLightMixin {
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true)
    private static void elaris$addCpuLight(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                           CallbackInfoReturnable<Integer> cir) {
        // The packed light holds the block light in bits 4 to 7.
        int light = cir.getReturnValueI();
        int block = CpuShadowsEngine.blockLight(pos);
        if (block > (light >> 4 & 15)) cir.setReturnValue(light & ~0xF0 | block << 4);
    }
}
