package com.lorvotix.elaris.client.pipeline;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Elaris's own post-processing programs, one getter per program. A getter returns null while its
 * program is not loaded (missing or failed to compile), and every caller then falls back. A
 * loaded program is returned as the same instance until the programs are rebuilt.
 */
public final class ShaderManager {
    private ShaderManager() {}

    // Atmosphere
    public static ShaderInstance getAtmosphereLutShader() { return null; }
    public static ShaderInstance getSkyBakeQualityShader() { return null; }
    public static ShaderInstance getFogQualityShader() { return null; }
    public static ShaderInstance getCombinedQualityShader() { return null; }
    public static ShaderInstance getAtmosphereComposeShader() { return null; }

    // Anti-aliasing
    public static ShaderInstance getFxaaShader() { return null; }
    public static ShaderInstance getSmaaEdgeShader() { return null; }
    public static ShaderInstance getSmaaWeightShader() { return null; }
    public static ShaderInstance getSmaaBlendShader() { return null; }
    public static ShaderInstance getSmaaTemporalShader() { return null; }

    // Screen-space effects
    public static ShaderInstance getScreenDepthShader() { return null; }
    public static ShaderInstance getGtaoShader() { return null; }
    public static ShaderInstance getGtaoQualityShader() { return null; }
    public static ShaderInstance getGtaoFilterShader() { return null; }
    public static ShaderInstance getGtaoDenoiseShader() { return null; }
    public static ShaderInstance getMaterialSsrShader() { return null; }
    public static ShaderInstance getMaterialSsrQualityShader() { return null; }
    public static ShaderInstance getReflectionQualityHistoryShader() { return null; }
    public static ShaderInstance getReflectionMetadataShader() { return null; }
    public static ShaderInstance getScreenLightingCompositeShader() { return null; }

    // Temporal upscaling, spatial upscaling and frame generation
    public static ShaderInstance getTaauResolveShader() { return null; }
    public static ShaderInstance getTaauMotionShader() { return null; }
    public static ShaderInstance getEssUpscaleShader() { return null; }
    public static ShaderInstance getEssRcasShader() { return null; }
    public static ShaderInstance getFgPrepareShader() { return null; }
    public static ShaderInstance getFgFlowShader() { return null; }
    public static ShaderInstance getFgInterpolateShader() { return null; }

    // Vulkan SDK bridge
    public static ShaderInstance getVulkanPrepareShader() { return null; }
    public static ShaderInstance getVulkanPresentShader() { return null; }
}
