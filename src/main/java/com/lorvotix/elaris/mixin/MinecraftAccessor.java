package com.lorvotix.elaris.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Replaces Minecraft's main render target, the one m_91385_ returns, so a world pass can render
 * into another target and the native one can be put back afterwards.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    /** The field is final in Minecraft, hence @Mutable. */
    @Mutable
    @Accessor("f_91042_")
    void elaris$setMainRenderTargetField(RenderTarget target);
}
