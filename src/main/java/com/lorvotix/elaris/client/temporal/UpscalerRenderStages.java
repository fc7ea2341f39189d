/*
 * Listens to the client's world render stages to take opaque-colour snapshots at the right point
 * for two consumers. After cutout blocks, it hands the main target to the SMAA temporal pass. For
 * the temporal upscaler, it captures after solid blocks when the SDK path is requested and after
 * block entities otherwise, so only one of those stages acts. Reflection world passes and shadow
 * capture passes never trigger either capture.
 */
package com.lorvotix.elaris.client.temporal;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.SmaaTemporal;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class UpscalerRenderStages {
    private UpscalerRenderStages() {
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS
                && !PlanarReflectionManager.isRenderingWorldPass()
                && !ElarisEngine.isAnyShadowCapturePass()) {
            SmaaTemporal.captureOpaque(Minecraft.m_91087_().m_91385_());
        }
        // Any stage other than these two ends here, before the SDK check.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                && event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        if (event.getStage() != (VulkanWorldModule.isSdkRequested()
                ? RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                : RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
                || PlanarReflectionManager.isRenderingWorldPass()
                || ElarisEngine.isAnyShadowCapturePass()) {
            return;
        }
        // Captures only while the world pass is active in a temporal mode;
        // TemporalUpscaler.captureOpaque also requires a prepared frame.
        if (!SpatialSuperResolution.isWorldPassActive()
                || !SpatialSuperResolution.mode().isTemporal()) {
            return;
        }
        TemporalUpscaler.captureOpaque(Minecraft.m_91087_().m_91385_());
    }
}
