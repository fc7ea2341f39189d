package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.water.WaterTerrainSnapshot;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Elaris's own post-processing programs, one getter per program, each built from
 * assets/elaris/shaders/core/&lt;name&gt;.json when the game loads its shaders. A getter returns
 * null while its program is not loaded (missing or failed to compile), and every caller then falls
 * back. A loaded program is returned as the same instance until the programs are rebuilt. The
 * game's renderer owns the registered programs and closes them at the next shader reload.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShaderManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Every program, by the name of its JSON file. */
    public static final List<String> PROGRAMS = List.of(
        "atmosphere_lut", "sky_bake_quality", "sky", "clouds", "fog", "fog_quality", "post_effects_combined", "combined_quality",
        "atmosphere_compose", "tonemap", "kawase_down", "kawase_up",
        "aa_fxaa", "aa_smaa_edges", "aa_smaa_weights", "aa_smaa_blend", "aa_smaa_temporal",
        "screen_depth", "gtao", "gtao_quality", "gtao_filter", "gtao_denoise", "material_ssr", "material_ssr_quality",
        "reflection_quality_history", "reflection_metadata", "screen_lighting_composite",
        "taau_resolve", "taau_motion", "fg_prepare", "fg_flow", "fg_interpolate", "ess_upscale", "ess_rcas",
        "vulkan_prepare", "vulkan_present", "wet_surface", "underwater");
    private static final Map<String, ShaderInstance> programs = new HashMap<>();

    private ShaderManager() {}

    /**
     * Rebuilds every program, and clears what was tied to the old ones: the location caches and
     * the quality and shader fallbacks, so the new programs get another try.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        programs.clear();
        ShaderQueryCache.clear();
        EffectQualityFallback.reset();
        ElarisShaderFallbackState.onResourceReload();
        LightingQualityState.reload();
        for (String name : PROGRAMS) {
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("elaris", name), DefaultVertexFormat.f_85817_), loaded -> programs.put(name, loaded));
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Elaris shader {} unavailable", name, failure);
            }
        }
        WaterTerrainSnapshot.register(event);
    }

    /** The named program, or null when it is not loaded. */
    public static ShaderInstance get(String name) {
        return programs.get(name);
    }

    // Atmosphere
    public static ShaderInstance getAtmosphereLutShader() { return get("atmosphere_lut"); }
    public static ShaderInstance getSkyBakeQualityShader() { return get("sky_bake_quality"); }
    public static ShaderInstance getSkyShader() { return get("sky"); }
    public static ShaderInstance getCloudShader() { return get("clouds"); }
    public static ShaderInstance getFogShader() { return get("fog"); }
    public static ShaderInstance getFogQualityShader() { return get("fog_quality"); }
    public static ShaderInstance getPostEffectsCombinedShader() { return get("post_effects_combined"); }
    public static ShaderInstance getCombinedQualityShader() { return get("combined_quality"); }
    public static ShaderInstance getAtmosphereComposeShader() { return get("atmosphere_compose"); }

    // Anti-aliasing
    public static ShaderInstance getFxaaShader() { return get("aa_fxaa"); }
    public static ShaderInstance getSmaaEdgeShader() { return get("aa_smaa_edges"); }
    public static ShaderInstance getSmaaWeightShader() { return get("aa_smaa_weights"); }
    public static ShaderInstance getSmaaBlendShader() { return get("aa_smaa_blend"); }
    public static ShaderInstance getSmaaTemporalShader() { return get("aa_smaa_temporal"); }

    // Screen-space effects
    public static ShaderInstance getScreenDepthShader() { return get("screen_depth"); }
    public static ShaderInstance getGtaoShader() { return get("gtao"); }
    public static ShaderInstance getGtaoQualityShader() { return get("gtao_quality"); }
    public static ShaderInstance getGtaoFilterShader() { return get("gtao_filter"); }
    public static ShaderInstance getGtaoDenoiseShader() { return get("gtao_denoise"); }
    public static ShaderInstance getMaterialSsrShader() { return get("material_ssr"); }
    public static ShaderInstance getMaterialSsrQualityShader() { return get("material_ssr_quality"); }
    public static ShaderInstance getReflectionQualityHistoryShader() { return get("reflection_quality_history"); }
    public static ShaderInstance getReflectionMetadataShader() { return get("reflection_metadata"); }
    public static ShaderInstance getScreenLightingCompositeShader() { return get("screen_lighting_composite"); }

    // Temporal upscaling and frame generation
    public static ShaderInstance getTaauResolveShader() { return get("taau_resolve"); }
    public static ShaderInstance getTaauMotionShader() { return get("taau_motion"); }
    public static ShaderInstance getFgPrepareShader() { return get("fg_prepare"); }
    public static ShaderInstance getFgFlowShader() { return get("fg_flow"); }
    public static ShaderInstance getFgInterpolateShader() { return get("fg_interpolate"); }
    public static ShaderInstance getEssUpscaleShader() { return get("ess_upscale"); }
    public static ShaderInstance getEssRcasShader() { return get("ess_rcas"); }

    // Vulkan SDK bridge
    public static ShaderInstance getVulkanPrepareShader() { return get("vulkan_prepare"); }
    public static ShaderInstance getVulkanPresentShader() { return get("vulkan_present"); }
}
