package com.lorvotix.elaris.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Draws one chunk layer through the level renderer, as its level draw does, so a pass can draw the
 * water layer again into another target.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    @Invoker("renderChunkLayer")
    void elaris$renderChunkLayer(RenderType type, PoseStack poseStack, double cameraX, double cameraY, double cameraZ,
                                 Matrix4f projection);
}
