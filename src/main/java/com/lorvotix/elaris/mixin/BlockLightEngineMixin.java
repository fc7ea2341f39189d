/*
 * Adds a per-engine switch. When it is on, block light emission becomes 0 for every block whose
 * state's m_60819_() is not in FluidTags.f_13132_ according to m_205070_. The switch is read and
 * written through ElarisBlockLightExtension.
 */
package com.lorvotix.elaris.mixin;

import com.lorvotix.elaris.client.lighting.ElarisBlockLightExtension;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockLightEngine.class)
public abstract class BlockLightEngineMixin implements ElarisBlockLightExtension {
    @Unique private boolean elaris$lavaOnly;

    @Override public void elaris$setLavaOnly(boolean lavaOnly) { elaris$lavaOnly = lavaOnly; }
    @Override public boolean elaris$isLavaOnly() { return elaris$lavaOnly; }

    /**
     * Runs at RETURN, so the vanilla value is computed first and only replaced; with the switch
     * off the result is left as it was.
     */
    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void elaris$filterLavaOnlyEmission(long posKey, BlockState state, CallbackInfoReturnable<Integer> cir) {
        if (elaris$lavaOnly && !state.m_60819_().m_205070_(FluidTags.f_13132_)) cir.setReturnValue(0);
    }
}
