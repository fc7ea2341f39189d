/*
 * Maps a set of changed configuration key names to thirteen flags, each naming a group of derived
 * resources to rebuild. any matches whole names and prefix matches name beginnings; the two global
 * keys set every flag except frameGeneration. For example, {"gtaoQuality"} sets screen, aoTargets
 * and terrain only.
 */
package com.lorvotix.elaris.client.pipeline;

import java.util.Set;

/** Minimal derived-resource invalidation selected from changed configuration paths. */
public record ConfigInvalidationPlan(boolean screen, boolean aoTargets,
        boolean reflectionTargets, boolean materialTargets, boolean fog, boolean luts,
        boolean sky, boolean bloom, boolean reconstruction, boolean frameGeneration,
        boolean antialiasing, boolean vulkan, boolean terrain) {
    public static ConfigInvalidationPlan forChanges(Set<String> changed) {
        // A change to either global key invalidates nearly everything.
        boolean global = any(changed, "elarisEnabled", "blockLightTestEnabled");
        boolean pbr = any(changed, "pbrMode", "pbrTextureLimit");
        // Reconstruction covers frame generation: the frameGeneration flag below is set only when
        // reconstruction is not. For example, {"essFgEnabled"} sets frameGeneration and vulkan but
        // not reconstruction.
        boolean reconstruction = global || any(changed,
            "essEnabled", "essMode", "essPreset", "essRenderScale", "experimentalVulkanEnabled",
            "advancedExperimentalModeEnabled", "vulkanUpscaler", "dlssModel",
            "upscalingAutoByFrameTime");
        // Prefix matching means a key such as "gtaoQuality" or "waterSsrEnabled" also marks the
        // screen.
        boolean screen = global || pbr || prefix(changed, "gtao", "materialSsr", "waterSsr", "reflectionQuality");
        return new ConfigInvalidationPlan(
            screen,
            global || any(changed, "gtaoEnabled", "gtaoQuality"),
            global || pbr || any(changed, "materialSsrEnabled", "reflectionQuality"),
            global || pbr, global || prefix(changed, "fog", "atmosphere"),
            global || any(changed, "atmosphereQuality"),
            global || prefix(changed, "skyEnabled", "skyCache", "skyBake", "skySunSize", "skyMoonSize", "atmosphere", "cloud"),
            global || any(changed, "kawaseBloomEnabled", "kawaseBloomLevels", "kawaseBloomSourceScale", "bloomQuality", "postEffectsRenderScale"),
            reconstruction, !reconstruction && prefix(changed, "essFg", "tfr"),
            global || any(changed, "antiAliasingMode", "essEnabled"),
            global || prefix(changed, "vulkan") || any(changed, "experimentalVulkanEnabled", "advancedExperimentalModeEnabled", "dlssModel", "essFgEnabled"),
            global || any(changed, "neoGpuVanillaEnabled", "neoGpuVanillaCutoutEnabled",
                "gpuShadowsEnabled", "neoCpuShadowsEnabled", "gpuLocalLightingMode",
                "skyLightEnabled", "skyEntityShadowsEnabled", "waterEnabled",
                "waterQuality", "pbrMode", "materialSsrEnabled", "gtaoEnabled",
                "gtaoQuality", "reflectionQuality", "lightingQuality"));
    }

    /**
     * Returns false for an empty set or when no name is present.
     */
    private static boolean any(Set<String> changed, String... names) {
        for (String name : names) if (changed.contains(name)) return true;
        return false;
    }

    /**
     * The "atmosphere" prefix also matches "atmosphereQuality", so that key sets fog and sky as
     * well as luts.
     */
    private static boolean prefix(Set<String> changed, String... prefixes) {
        for (String name : changed) for (String prefix : prefixes) if (name.startsWith(prefix)) return true;
        return false;
    }
}
