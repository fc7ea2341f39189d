/*
 * Builds the client config spec once, in static initialisation: the Client constructor defines
 * every key on a ForgeConfigSpec builder, and register hands the built spec to Forge. The upscaler
 * method is derived, not stored: getUpscalerMethod reads essEnabled, experimentalVulkanEnabled,
 * vulkanUpscaler and essMode in that order, and setUpscalerMethod writes the same keys so a set is
 * read back unchanged. The anti-aliasing and upscaler setters turn each other off, and
 * enforceDisabledFeatures clears combinations the current settings forbid. isEnabled, save and
 * enforceDisabledFeatures check isLoaded before they touch the values. The nested enums carry the
 * option values, some with numbers such as samples or render scales.
 */
package com.lorvotix.elaris.config;

import com.lorvotix.elaris.client.vulkan.DlssModel;
import com.lorvotix.elaris.client.vulkan.UpscalerSupport;
import com.lorvotix.elaris.client.vulkan.VulkanUpscaler;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The client configuration, saved as config/elaris-client.toml. The upscaler method has no value
 * of its own: it is stored as the ESS switch and mode plus the Vulkan backend, the keys that the
 * reconstruction reload watches.
 */
public final class ElarisConfig {
    /**
     * Both fields are assigned once in the static block below; CLIENT holds the typed values that
     * the rest of the code reads and writes.
     */
    public static final Client CLIENT;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        // Client must define all its keys on this builder before build runs, since the spec is
        // built from the keys defined up to that point.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        CLIENT = new Client(builder);
        CLIENT_SPEC = builder.build();
    }

    private ElarisConfig() {
    }

    /**
     * Registers the spec as a CLIENT config; its values are readable once Forge has loaded the
     * file, which CLIENT_SPEC.isLoaded reports.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
    }

    public static void save() {
        // Before the file is loaded there is nothing to write, so the call is skipped without
        // error.
        if (CLIENT_SPEC.isLoaded()) {
            CLIENT_SPEC.save();
        }
    }

    /**
     * Forces off what the current settings do not allow: a Vulkan upscaler outside advanced
     * experimental mode, and custom water while the water quality is VANILLA. Does nothing before
     * the config file has been loaded.
     */
    public static void enforceDisabledFeatures() {
        if (!CLIENT_SPEC.isLoaded()) {
            return;
        }
        // Example: advanced mode off with upscaling on, Vulkan on and the DLSS backend makes
        // getUpscalerMethod return DLSS; setting OFF then clears essEnabled and
        // experimentalVulkanEnabled but keeps the stored backend and ESS mode, and leaves
        // anti-aliasing as it was.
        if (!isAdvancedExperimentalModeEnabled() && getUpscalerMethod().isVulkan()) {
            setUpscalerMethod(UpscalerMethod.OFF);
        }
        // Only the water switch is turned off; the VANILLA quality stays, so turning the switch on
        // again is undone by the next call.
        if (CLIENT.waterQuality.get() == WaterQuality.VANILLA && CLIENT.waterEnabled.get()) {
            CLIENT.waterEnabled.set(false);
        }
    }

    /** The master switch; false until the config has been loaded. */
    public static boolean isEnabled() {
        // The && short-circuits, so elarisEnabled is read only once the spec is loaded.
        return CLIENT_SPEC.isLoaded() && CLIENT.elarisEnabled.get();
    }

    public static boolean isFeatureEnabled(ForgeConfigSpec.BooleanValue feature) {
        // The feature value is read only when the master switch is on, so a feature on in the file
        // still reports false while Elaris is off.
        return isEnabled() && feature.get();
    }

    public static UpscalerMethod getUpscalerMethod() {
        // Upscaling off wins over every other key; the Vulkan flag and backend are ignored while
        // essEnabled is false.
        if (!CLIENT.essEnabled.get()) {
            return UpscalerMethod.OFF;
        }
        if (CLIENT.experimentalVulkanEnabled.get()) {
            // Any backend other than DLSS maps to FSR31, so this never returns an ESS method while
            // the Vulkan flag is on.
            return CLIENT.vulkanUpscaler.get() == VulkanUpscaler.DLSS ? UpscalerMethod.DLSS : UpscalerMethod.FSR31;
        }
        // Example: a stored essMode of QUALITY canonicalises to ESS_1_1 and gives ESS_QUALITY;
        // only ESS_1_0 gives ESS_PERFORMANCE.
        return CLIENT.essMode.get().canonical() == EssMode.ESS_1_0
                ? UpscalerMethod.ESS_PERFORMANCE : UpscalerMethod.ESS_QUALITY;
    }

    /** Any method other than OFF turns anti-aliasing off, so the two never run together. */
    public static void setUpscalerMethod(UpscalerMethod method) {
        // Each branch writes exactly the keys getUpscalerMethod reads, so a set followed by a get
        // returns the same method: ESS_PERFORMANCE stores upscaling on, Vulkan off and ESS_1_0;
        // DLSS stores upscaling on, Vulkan on and the DLSS backend.
        CLIENT.essEnabled.set(method != UpscalerMethod.OFF);
        CLIENT.experimentalVulkanEnabled.set(method.isVulkan());
        if (method.isVulkan()) {
            CLIENT.vulkanUpscaler.set(method.backend);
        } else if (method != UpscalerMethod.OFF) {
            // The ESS mode is written only for ESS methods; for OFF and the Vulkan methods the
            // stored mode is left as it was.
            CLIENT.essMode.set(method == UpscalerMethod.ESS_PERFORMANCE ? EssMode.ESS_1_0 : EssMode.ESS_1_1);
        }
        if (method != UpscalerMethod.OFF) {
            // OFF leaves anti-aliasing untouched, so switching the upscaler off does not bring
            // back the mode it cleared.
            CLIENT.antiAliasingMode.set(AntiAliasingMode.OFF);
        }
    }

    /** Any mode other than OFF turns the upscaler off. */
    public static void setAntiAliasingMode(AntiAliasingMode mode) {
        CLIENT.antiAliasingMode.set(mode);
        if (mode != AntiAliasingMode.OFF) {
            // Only essEnabled is cleared; the Vulkan flag and backend remain stored, but
            // getUpscalerMethod checks essEnabled first and so reports OFF.
            CLIENT.essEnabled.set(false);
        }
    }

    public static boolean isAdvancedExperimentalModeEnabled() {
        return CLIENT.advancedExperimentalModeEnabled.get();
    }

    public static void setAdvancedExperimentalModeEnabled(boolean enabled) {
        CLIENT.advancedExperimentalModeEnabled.set(enabled);
    }

    /** Whether the method can run now: a Vulkan method needs experimental mode and the hardware. */
    public static boolean isUpscalerAvailable(UpscalerMethod method) {
        // && binds tighter than ||, so OFF and the ESS methods are always available and a Vulkan
        // method needs both experimental mode and the hardware check.
        return !method.isVulkan() || isAdvancedExperimentalModeEnabled() && isUpscalerHardwareAvailable(method);
    }

    /** Whether the active OpenGL adapter supports the method; the ESS methods run everywhere. */
    public static boolean isUpscalerHardwareAvailable(UpscalerMethod method) {
        // For a Vulkan method backend is never null, so UpscalerSupport is only asked about FSR31
        // or DLSS.
        return !method.isVulkan() || UpscalerSupport.available(method.backend);
    }

    public static double getEssRenderScale() {
        // The stored scale lies in 0.5 to 0.85; the preset scales ULTRA_QUALITY, QUALITY, BALANCED
        // and PERFORMANCE all fall inside that range.
        return CLIENT.essRenderScale.get();
    }

    /**
     * One value per key; the toml path is the pushed section plus the define key, not the field
     * name, so neoGpuVanillaEnabled is stored as shadows.neoGpuVanilla.
     */
    public static final class Client {
        public final ForgeConfigSpec.BooleanValue elarisEnabled;
        public final ForgeConfigSpec.BooleanValue advancedExperimentalModeEnabled;
        public final ForgeConfigSpec.BooleanValue blockLightTestEnabled;

        public final ForgeConfigSpec.BooleanValue skyEnabled;
        public final ForgeConfigSpec.BooleanValue cloudsEnabled;
        public final ForgeConfigSpec.BooleanValue skyGodRaysEnabled;
        public final ForgeConfigSpec.BooleanValue skyVolumetricGodRaysEnabled;
        public final ForgeConfigSpec.BooleanValue lensFlareEnabled;
        public final ForgeConfigSpec.EnumValue<EffectQuality> atmosphereQuality;
        public final ForgeConfigSpec.BooleanValue fogEnabled;
        public final ForgeConfigSpec.DoubleValue fogIntensity;
        public final ForgeConfigSpec.BooleanValue fogCelestialScatteringEnabled;

        public final ForgeConfigSpec.BooleanValue tonemapEnabled;
        public final ForgeConfigSpec.EnumValue<ColorPreset> colorPreset;

        public final ForgeConfigSpec.BooleanValue skyLightEnabled;
        public final ForgeConfigSpec.EnumValue<LightingQuality> lightingQuality;
        public final ForgeConfigSpec.BooleanValue gtaoEnabled;
        public final ForgeConfigSpec.EnumValue<EffectQuality> gtaoQuality;
        public final ForgeConfigSpec.BooleanValue kawaseBloomEnabled;
        public final ForgeConfigSpec.EnumValue<EffectQuality> bloomQuality;
        public final ForgeConfigSpec.DoubleValue vanillaBlockLightInSunShadows;

        public final ForgeConfigSpec.BooleanValue gpuShadowsEnabled;
        public final ForgeConfigSpec.BooleanValue neoCpuShadowsEnabled;
        public final ForgeConfigSpec.BooleanValue neoGpuVanillaEnabled;
        public final ForgeConfigSpec.BooleanValue neoGpuVanillaCutoutEnabled;
        public final ForgeConfigSpec.BooleanValue skyEntityShadowsEnabled;
        public final ForgeConfigSpec.BooleanValue singleWorldShadowCapture;
        public final ForgeConfigSpec.DoubleValue realisticShadowsRenderScale;
        public final ForgeConfigSpec.BooleanValue rtxEnabled;

        public final ForgeConfigSpec.BooleanValue waterEnabled;
        public final ForgeConfigSpec.EnumValue<WaterQuality> waterQuality;
        public final ForgeConfigSpec.BooleanValue waterSsrEnabled;
        public final ForgeConfigSpec.BooleanValue waterCausticsEnabled;
        public final ForgeConfigSpec.DoubleValue waterCausticsIntensity;
        public final ForgeConfigSpec.BooleanValue waterShorelineFadeEnabled;
        public final ForgeConfigSpec.DoubleValue waterShorelineFadeDistance;
        public final ForgeConfigSpec.BooleanValue waterDepthAwareRefraction;
        public final ForgeConfigSpec.BooleanValue waterDetailWaves;
        public final ForgeConfigSpec.DoubleValue waterDetailStrength;
        public final ForgeConfigSpec.DoubleValue waterWaveStrength;
        public final ForgeConfigSpec.DoubleValue waterWaveScale;
        public final ForgeConfigSpec.DoubleValue waterWaveSpeed;
        public final ForgeConfigSpec.DoubleValue waterRefractionStrength;
        public final ForgeConfigSpec.DoubleValue waterAbsorptionStrength;
        public final ForgeConfigSpec.DoubleValue waterVisibilityDepth;
        public final ForgeConfigSpec.DoubleValue waterSurfaceOpacity;
        public final ForgeConfigSpec.DoubleValue waterFresnelStrength;
        public final ForgeConfigSpec.DoubleValue waterFresnelPower;
        public final ForgeConfigSpec.DoubleValue waterSpecularStrength;
        public final ForgeConfigSpec.DoubleValue waterSpecularSharpness;

        public final ForgeConfigSpec.EnumValue<PbrMode> pbrMode;
        public final ForgeConfigSpec.DoubleValue pbrNormalStrength;
        public final ForgeConfigSpec.IntValue pbrTextureLimit;
        public final ForgeConfigSpec.BooleanValue materialSsrEnabled;
        public final ForgeConfigSpec.EnumValue<EffectQuality> reflectionQuality;
        public final ForgeConfigSpec.BooleanValue wetEnabled;
        public final ForgeConfigSpec.BooleanValue plantsWaveEnabled;
        public final ForgeConfigSpec.BooleanValue foliageBacklightEnabled;
        public final ForgeConfigSpec.DoubleValue foliageBacklightIntensity;

        public final ForgeConfigSpec.EnumValue<AntiAliasingMode> antiAliasingMode;
        public final ForgeConfigSpec.BooleanValue essEnabled;
        public final ForgeConfigSpec.EnumValue<EssMode> essMode;
        public final ForgeConfigSpec.EnumValue<EssPreset> essPreset;
        public final ForgeConfigSpec.DoubleValue essRenderScale;
        public final ForgeConfigSpec.DoubleValue essSharpness;
        public final ForgeConfigSpec.BooleanValue essFgEnabled;
        public final ForgeConfigSpec.BooleanValue upscalingAutoByFrameTime;
        public final ForgeConfigSpec.DoubleValue tfrCameraCutDistance;
        public final ForgeConfigSpec.DoubleValue tfrCameraCutAngle;

        public final ForgeConfigSpec.BooleanValue experimentalVulkanEnabled;
        public final ForgeConfigSpec.EnumValue<VulkanUpscaler> vulkanUpscaler;
        public final ForgeConfigSpec.EnumValue<DlssModel> dlssModel;
        public final ForgeConfigSpec.BooleanValue vulkanPipelined;
        public final ForgeConfigSpec.BooleanValue vulkanCacheSizes;
        public final ForgeConfigSpec.BooleanValue vulkanLimitQueueWait;
        public final ForgeConfigSpec.DoubleValue vulkanQueueWaitMs;
        public final ForgeConfigSpec.BooleanValue vulkanGeometryMotion;

        Client(ForgeConfigSpec.Builder builder) {
            // Every push is matched by a pop before the next section; a missing pop would nest the
            // following keys under this section's path.
            builder.push("general");
            elarisEnabled = builder.comment("Master switch for every Elaris effect").define("enabled", true);
            // Gates the Vulkan upscalers through isUpscalerAvailable and enforceDisabledFeatures.
            advancedExperimentalModeEnabled = builder.comment("Offers the experimental Vulkan upscalers")
                    .define("advancedExperimentalMode", false);
            blockLightTestEnabled = builder.comment("Development: block light test output")
                    .define("blockLightTest", false);
            builder.pop();

            builder.push("sky");
            skyEnabled = builder.define("enabled", true);
            cloudsEnabled = builder.define("clouds", true);
            skyGodRaysEnabled = builder.define("godRays", true);
            skyVolumetricGodRaysEnabled = builder.define("volumetricGodRays", true);
            lensFlareEnabled = builder.define("lensFlare", true);
            atmosphereQuality = builder.defineEnum("atmosphereQuality", EffectQuality.MEDIUM);
            builder.pop();

            // The section name is written as it appears in the file; renaming a section or a key
            // changes its path in the toml file.
            builder.push("AtmosphereFog");
            fogEnabled = builder.define("enabled", true);
            fogIntensity = builder.comment("Fog strength, 0 to 1").defineInRange("intensity", 1.0, 0.0, 1.0);
            fogCelestialScatteringEnabled = builder.define("celestialScattering", true);
            builder.pop();

            builder.push("color");
            tonemapEnabled = builder.define("tonemap", true);
            colorPreset = builder.defineEnum("preset", ColorPreset.FILMIC_NATURAL);
            builder.pop();

            builder.push("lighting");
            skyLightEnabled = builder.define("skyLight", true);
            lightingQuality = builder.defineEnum("quality", LightingQuality.HIGH);
            gtaoEnabled = builder.define("gtao", true);
            gtaoQuality = builder.defineEnum("gtaoQuality", EffectQuality.MEDIUM);
            kawaseBloomEnabled = builder.define("bloom", true);
            bloomQuality = builder.defineEnum("bloomQuality", EffectQuality.MEDIUM);
            // Held as a percentage from 0 to 100, not as a fraction; the default keeps half.
            vanillaBlockLightInSunShadows = builder.comment("Vanilla block light kept in sun shadows, in percent")
                    .defineInRange("vanillaBlockLightInSunShadows", 50.0, 0.0, 100.0);
            builder.pop();

            builder.push("shadows");
            gpuShadowsEnabled = builder.define("gpu", true);
            neoCpuShadowsEnabled = builder.define("neoCpu", false);
            neoGpuVanillaEnabled = builder.define("neoGpuVanilla", true);
            neoGpuVanillaCutoutEnabled = builder.define("neoGpuVanillaCutout", true);
            skyEntityShadowsEnabled = builder.define("skyEntities", true);
            singleWorldShadowCapture = builder.define("singleWorldCapture", false);
            // The scale is clamped to 0.25 through 1.0, so it can only shrink the shadow render,
            // never enlarge it.
            realisticShadowsRenderScale = builder.defineInRange("realisticRenderScale", 1.0, 0.25, 1.0);
            rtxEnabled = builder.define("rtx", false);
            builder.pop();

            builder.push("water");
            // Set to false by enforceDisabledFeatures whenever the quality below is VANILLA.
            waterEnabled = builder.define("enabled", true);
            waterQuality = builder.defineEnum("quality", WaterQuality.STANDARD);
            waterSsrEnabled = builder.define("ssr", true);
            waterCausticsEnabled = builder.define("caustics", true);
            waterCausticsIntensity = builder.defineInRange("causticsIntensity", 1.0, 0.0, 2.0);
            waterShorelineFadeEnabled = builder.define("shorelineFade", true);
            waterShorelineFadeDistance = builder.comment("Shoreline fade distance in blocks")
                    .defineInRange("shorelineFadeDistance", 0.35, 0.05, 1.0);
            waterDepthAwareRefraction = builder.define("depthAwareRefraction", true);
            waterDetailWaves = builder.define("detailWaves", true);
            waterDetailStrength = builder.defineInRange("detailStrength", 0.5, 0.0, 2.0);
            waterWaveStrength = builder.defineInRange("waveStrength", 1.0, 0.0, 4.0);
            waterWaveScale = builder.defineInRange("waveScale", 1.0, 0.1, 4.0);
            waterWaveSpeed = builder.defineInRange("waveSpeed", 1.0, 0.0, 4.0);
            waterRefractionStrength = builder.defineInRange("refractionStrength", 1.0, 0.0, 2.0);
            waterAbsorptionStrength = builder.defineInRange("absorptionStrength", 1.0, 0.0, 4.0);
            waterVisibilityDepth = builder.comment("Depth in blocks at which the bottom fades out")
                    .defineInRange("visibilityDepth", 8.0, 0.5, 64.0);
            waterSurfaceOpacity = builder.defineInRange("surfaceOpacity", 0.6, 0.0, 1.0);
            waterFresnelStrength = builder.defineInRange("fresnelStrength", 1.0, 0.0, 2.0);
            waterFresnelPower = builder.defineInRange("fresnelPower", 5.0, 0.5, 10.0);
            waterSpecularStrength = builder.defineInRange("specularStrength", 1.0, 0.0, 4.0);
            waterSpecularSharpness = builder.defineInRange("specularSharpness", 64.0, 1.0, 512.0);
            builder.pop();

            builder.push("surfaces");
            pbrMode = builder.defineEnum("pbr", PbrMode.BUILTIN);
            pbrNormalStrength = builder.defineInRange("pbrNormalStrength", 1.0, 0.0, 2.0);
            pbrTextureLimit = builder.comment("Largest material texture, in pixels")
                    .defineInRange("pbrTextureLimit", 1024, 256, 4096);
            materialSsrEnabled = builder.define("materialSsr", false);
            reflectionQuality = builder.defineEnum("reflectionQuality", EffectQuality.MEDIUM);
            // Read through isFeatureEnabled by the wet surface renderer, so it also needs the
            // master switch.
            wetEnabled = builder.define("wetness", true);
            plantsWaveEnabled = builder.define("plantsWave", true);
            foliageBacklightEnabled = builder.define("foliageBacklight", true);
            foliageBacklightIntensity = builder.defineInRange("foliageBacklightIntensity", 1.0, 0.0, 2.0);
            builder.pop();

            builder.push("performance");
            // The defaults already respect the exclusivity the setters keep: SMAA_2X with
            // upscaling off.
            antiAliasingMode = builder.defineEnum("antiAliasing", AntiAliasingMode.SMAA_2X);
            essEnabled = builder.comment("Upscaling on; the method is the ESS mode or, experimental, the Vulkan upscaler")
                    .define("upscaling", false);
            essMode = builder.defineEnum("essMode", EssMode.ESS_1_1);
            essPreset = builder.defineEnum("essPreset", EssPreset.QUALITY);
            // The default is the QUALITY preset's 0.67, inside the 0.5 to 0.85 range; the private
            // scale field is readable here because the enum is nested in this class.
            essRenderScale = builder.defineInRange("essRenderScale", EssPreset.QUALITY.scale, 0.5, 0.85);
            essSharpness = builder.defineInRange("essSharpness", 0.5, 0.0, 1.0);
            essFgEnabled = builder.comment("Frame generation").define("frameGeneration", false);
            upscalingAutoByFrameTime = builder.define("upscalingAutoByFrameTime", false);
            tfrCameraCutDistance = builder.comment("Camera movement in blocks that counts as a cut")
                    .defineInRange("cameraCutDistance", 4.0, 0.1, 64.0);
            tfrCameraCutAngle = builder.comment("Camera rotation in degrees that counts as a cut")
                    .defineInRange("cameraCutAngle", 30.0, 1.0, 180.0);
            builder.pop();

            builder.push("vulkan");
            // Read by getUpscalerMethod to choose between the ESS modes and the Vulkan backend;
            // setUpscalerMethod keeps it in step with the method.
            experimentalVulkanEnabled = builder.define("enabled", false);
            vulkanUpscaler = builder.defineEnum("upscaler", VulkanUpscaler.FSR31);
            dlssModel = builder.defineEnum("dlssModel", DlssModel.TRANSFORMER_K);
            vulkanPipelined = builder.define("pipelined", true);
            vulkanCacheSizes = builder.define("cacheSizes", true);
            vulkanLimitQueueWait = builder.define("limitQueueWait", true);
            vulkanQueueWaitMs = builder.defineInRange("queueWaitMs", 2.0, 0.0, 50.0);
            vulkanGeometryMotion = builder.define("geometryMotion", true);
            builder.pop();
        }
    }

    /** Declaration order is the quality order; EffectQualityFallback clamps by ordinal. */
    public enum EffectQuality {
        /**
         * Reordering these constants changes the ordinals that quality clamping compares.
         */
        MINIMUM,
        MEDIUM,
        HIGH
    }

    public enum UpscalerMethod {
        /**
         * A null backend marks OFF and the ESS methods; isVulkan and the hardware check rely on
         * it.
         */
        OFF(null),
        ESS_PERFORMANCE(null),
        ESS_QUALITY(null),
        FSR31(VulkanUpscaler.FSR31),
        DLSS(VulkanUpscaler.DLSS);

        private final VulkanUpscaler backend;

        UpscalerMethod(VulkanUpscaler backend) {
            this.backend = backend;
        }

        public boolean isVulkan() {
            return backend != null;
        }
    }

    /** STANDARD is labelled Low in the options. */
    public enum WaterQuality {
        VANILLA,
        STANDARD,
        HIGH
    }

    public enum AntiAliasingMode {
        /**
         * The number is the sample count; isSmaa is true for 2 and 4 and false only for OFF with
         * 0.
         */
        OFF(0),
        SMAA_2X(2),
        SMAA_4X(4);

        private final int samples;

        AntiAliasingMode(int samples) {
            this.samples = samples;
        }

        public int samples() {
            return samples;
        }

        public boolean isSmaa() {
            return samples >= 2;
        }
    }

    /** The ordinal is the tonemap mode. */
    public enum ColorPreset {
        /**
         * Reordering these constants changes the tonemap mode each preset selects, since the
         * ordinal is that mode.
         */
        FILMIC_NATURAL,
        FANTASY_VIBRANT,
        NORDIC_ATMOSPHERIC
    }

    public enum PbrMode {
        OFF,
        BUILTIN,
        LABPBR
    }

    /** Render scale presets; LEGACY keeps the scale stored with it. */
    public enum EssPreset {
        /**
         * The -1.0 is never handed out: scale returns the current value for LEGACY and nearest
         * skips it.
         */
        LEGACY(-1.0),
        ULTRA_QUALITY(0.77),
        QUALITY(0.67),
        BALANCED(0.59),
        PERFORMANCE(0.5);

        private final double scale;

        EssPreset(double scale) {
            this.scale = scale;
        }

        public double scale(double current) {
            // Example: with a current scale of 0.7, LEGACY returns 0.7 and BALANCED returns 0.59.
            return this == LEGACY ? current : scale;
        }

        /** The preset other than LEGACY whose scale is closest to renderScale. */
        public static EssPreset nearest(double renderScale) {
            // Starting from QUALITY and replacing only on a strictly smaller distance keeps the
            // held preset on an exact tie. Example: 0.8 is 0.03 from ULTRA_QUALITY against 0.13
            // from QUALITY, giving ULTRA_QUALITY; 0.55 is 0.04 from BALANCED and 0.05 from
            // PERFORMANCE, giving BALANCED.
            EssPreset best = QUALITY;
            for (EssPreset preset : values()) {
                if (preset != LEGACY && Math.abs(preset.scale - renderScale) < Math.abs(best.scale - renderScale)) {
                    best = preset;
                }
            }
            return best;
        }
    }

    /**
     * ESS 1.0 is spatial only; ESS 1.1 adds temporal accumulation. QUALITY is the mode the Vulkan
     * upscalers run in; stored as the ESS mode it runs as ESS 1.1.
     */
    public enum EssMode {
        ESS_1_0,
        ESS_1_1,
        QUALITY;

        public EssMode canonical() {
            // Mapping QUALITY to ESS_1_1 is what makes getUpscalerMethod report ESS_QUALITY for a
            // stored QUALITY mode.
            return this == QUALITY ? ESS_1_1 : this;
        }

        public boolean isTemporal() {
            // Both ESS_1_1 and QUALITY count as temporal, matching what canonical maps them to.
            return this != ESS_1_0;
        }
    }

    public enum LightingQuality {
        LOW,
        HIGH
    }
}
