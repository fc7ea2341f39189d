/*
 * Two static entry points that tear down GPU-side state across the rendering subsystems. release
 * must run on the render thread. It calls each listed subsystem's release or clear method in a
 * fixed sequence, then calls m_83947_(true) on mc's m_91385_ target when one exists.
 * releaseDisabledEffects calls release methods only for features that ElarisConfig reports as
 * disabled.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.AtmosphereLuts;
import com.lorvotix.elaris.client.atmosphere.ElarisCloudRenderer;
import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.engine.SkyComponentCapture;
import com.lorvotix.elaris.client.lighting.EntityShadowManager;
import com.lorvotix.elaris.client.lighting.SurfaceGeometryService;
import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.ScreenSpaceReflectionSystem;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.client.weather.WetSurfaceRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

public final class RenderResourceLifecycle {
    private RenderResourceLifecycle() {
    }

    public static void release(Minecraft mc) {
        // Throws when called off the render thread, before any GL object is touched.
        RenderSystem.assertOnRenderThread();
        // Profiler queries go first; the profiler's release returns at once when profiling is off.
        RenderPassProfiler.release();
        ShaderQueryCache.clear();
        SkyComponentCapture.release();
        GeometryMotionCapture.release();
        FullscreenPass.releaseResources();
        WaterHighRenderer.reload();
        VulkanWorldModule.releaseResources();
        SpatialSuperResolution.releaseResources(mc);
        TemporalFrameSystem.releaseResources(mc);
        AntiAliasingSystem.releaseResources();
        ScreenSpaceEffects.release();
        ScreenSpaceReflectionSystem.releaseResources();
        WaterSurfaceRenderer.invalidate();
        SharedPostResources.releaseResources();
        WetSurfaceRenderer.releaseResources();
        PostEffectPipeline.releaseResources();
        PostProcessSwapChain.releaseResources();
        AtmosphereLuts.release();
        ElarisSkyRenderer.releaseResources();
        ElarisCloudRenderer.get().releaseResources();
        PlanarReflectionManager.get().releaseResources();
        SurfaceGeometryService.get().clear();
        EntityShadowManager.get().clear();
        ElarisEngine.releaseResources();
        CelestiaFrameCache.clear();
        PbrMaterialResources.releaseResources();
        // Runs after every release above; guarded because m_91385_ may return null.
        if (mc.m_91385_() != null) mc.m_91385_().m_83947_(true);
    }

    /** Releases the resources of features that are currently disabled. */
    public static void releaseDisabledEffects() {
        // The atmosphere lookup tables are released only when sky, fog and celestial fog
        // scattering are all disabled; any one still enabled keeps them.
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEnabled)
                && !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.fogEnabled)
                && !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.fogCelestialScatteringEnabled)) {
            AtmosphereLuts.release();
        }
        // Unlike the lookup tables, the opaque water colour copy is released when either water or
        // water SSR is disabled.
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
                || !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterSsrEnabled)) {
            SharedPostResources.releaseWaterOpaqueColor();
        }
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEnabled)) {
            ElarisSkyRenderer.releaseResources();
        }
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.cloudsEnabled)) {
            ElarisCloudRenderer.get().releaseResources();
        }
        // Called unconditionally; ElarisEngine decides which of its resources to free.
        ElarisEngine.releaseDisabledResources();
    }
}
