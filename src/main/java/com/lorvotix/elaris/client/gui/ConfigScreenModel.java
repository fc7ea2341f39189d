/*
 * Builds the settings model shown by the Elaris config screen as four tabs: atmosphere, lighting,
 * world and performance. Each tab holds feature cards, and every card wraps a boolean ConfigOption
 * bound to a field of ElarisConfig.CLIENT, plus an optional slider and an optional choice. Some
 * options carry change callbacks. These push new values into AtmosphereFog,
 * SpatialSuperResolution, TemporalFrameSystem or Tonemap, so subsystems that cache state can react
 * when a setting changes. Nothing is cached here, and each createTabs call builds new lists and
 * options from the current config.
 */
package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Builds the Elaris config model - a list of categorized tabs, each with
 * feature cards. Every card maps to one {@link ElarisConfig.Client}
 * setting.
 *
 * Pure data - the screen renderer builds the interactive widgets from it.
 */
public final class ConfigScreenModel {

    /**
     * The constructor is private because the class only offers the static createTabs factory.
     */
    private ConfigScreenModel() {}

    /**
     * @param subChoice an optional secondary control (e.g. a mode picker),
     *                  shown alongside the main option
     */
    public record FeatureCard(String id, Component title, Component tag, Component description, Component impact, int accentColor,
            ConfigOption<Boolean> mainOption, ConfigOption<Double> subSlider, ConfigOption<?> subChoice) {

        /** Convenience for cards without a sub-choice. */
        public FeatureCard(String id, Component title, Component tag, Component description, Component impact, int accentColor, ConfigOption<Boolean> mainOption, ConfigOption<Double> subSlider) {
            // Passes null for subChoice, so code reading a FeatureCard must handle a null choice,
            // and a null subSlider too, since most cards here pass one.
            this(id, title, tag, description, impact, accentColor, mainOption, subSlider, null);
        }
    }

    /**
     * Cards stay in the order createTabs adds them.
     */
    public record Tab(String id, Component title, List<FeatureCard> cards) {}

    /**
     * The order of the tabs.add calls fixes the tab order, and the order of each list's add calls
     * fixes the card order within its tab.
     */
    public static List<Tab> createTabs() {
        // Read once per call, so every option built below binds to the config instance current at
        // this moment.
        var client = ElarisConfig.CLIENT;
        List<Tab> tabs = new ArrayList<>();

        List<FeatureCard> atmo = new ArrayList<>();
        // The trailing null is the subSlider, so this uses the eight-argument constructor and
        // subChoice is null. Toggling fog calls AtmosphereFog.onConfigChanged through the
        // onChanged hook.
        atmo.add(new FeatureCard("fog_enabled",
                Component.m_237115_("option.elaris.fog_enabled"),
                Component.m_237115_("tag.elaris.atmosphere"),
                Component.m_237115_("desc.elaris.fog_enabled"),
                Component.m_237115_("impact.elaris.minimal"),
                0xFF00E5FF,
                ConfigOption.bool("fog_enabled", "option.elaris.fog_enabled", "desc.elaris.fog_enabled", client.fogEnabled)
                        .onChanged(v -> AtmosphereFog.onConfigChanged()), null));
        // This option has no onChanged hook, so a change only takes effect wherever the god-ray
        // setting is next read.
        atmo.add(new FeatureCard("sky_volumetric_god_rays_enabled",
                Component.m_237115_("option.elaris.godrays"),
                Component.m_237115_("tag.elaris.atmosphere"),
                Component.m_237115_("desc.elaris.godrays"),
                Component.m_237115_("impact.elaris.low"),
                0xFF00E5FF,
                ConfigOption.bool("sky_volumetric_god_rays_enabled", "option.elaris.godrays", "desc.elaris.godrays", client.skyVolumetricGodRaysEnabled), null));
        atmo.add(new FeatureCard("lens_flare_enabled",
                Component.m_237115_("option.elaris.lens_flare"),
                Component.m_237115_("tag.elaris.cinematic"),
                Component.m_237115_("desc.elaris.lens_flare"),
                Component.m_237115_("impact.elaris.minimal"),
                0xFF38BDF8,
                ConfigOption.bool("lens_flare_enabled", "option.elaris.lens_flare", "desc.elaris.lens_flare", client.lensFlareEnabled), null));
        tabs.add(new Tab("atmosphere", Component.m_237115_("tab.elaris.atmosphere"), atmo));

        List<FeatureCard> light = new ArrayList<>();
        // Only this card fills subChoice while leaving subSlider null. Preset labels use
        // Component.m_237113_ with the raw constant name, so they are not translation keys. The
        // choice callback sets Tonemap.tonemapMode to the preset's ordinal: the first ColorPreset
        // constant gives mode 0, the second gives 1, and so on. Reordering or inserting constants
        // therefore changes which mode each preset selects.
        light.add(new FeatureCard("tonemap_enabled",
                Component.m_237115_("option.elaris.tonemap"),
                Component.m_237115_("tag.elaris.color_science"),
                Component.m_237115_("desc.elaris.tonemap"),
                Component.m_237115_("impact.elaris.none"),
                0xFF00E5FF,
                ConfigOption.bool("tonemap_enabled", "option.elaris.tonemap", "desc.elaris.tonemap", client.tonemapEnabled),
                null,
                ConfigOption.enumeration("color_preset", "option.elaris.color_preset", "desc.elaris.color_preset",
                        client.colorPreset, List.of(ElarisConfig.ColorPreset.values()),
                        p -> Component.m_237113_(p.name()),
                        p -> Tonemap.tonemapMode = p.ordinal())));
        // Accent colours are packed ints whose top byte is 0xFF. The rest, 0xF59E0B here, is the
        // RGB part, and the cards share a small set of these values by theme.
        light.add(new FeatureCard("gpu_shadows_enabled",
                Component.m_237115_("option.elaris.shadows"),
                Component.m_237115_("tag.elaris.lighting"),
                Component.m_237115_("desc.elaris.shadows"),
                Component.m_237115_("impact.elaris.medium"),
                0xFFF59E0B,
                ConfigOption.bool("gpu_shadows_enabled", "option.elaris.shadows", "desc.elaris.shadows", client.gpuShadowsEnabled), null));
        light.add(new FeatureCard("sky_light_enabled",
                Component.m_237115_("option.elaris.skylight"),
                Component.m_237115_("tag.elaris.ambient"),
                Component.m_237115_("desc.elaris.skylight"),
                Component.m_237115_("impact.elaris.minimal"),
                0xFF38BDF8,
                ConfigOption.bool("sky_light_enabled", "option.elaris.skylight", "desc.elaris.skylight", client.skyLightEnabled), null));
        tabs.add(new Tab("lighting", Component.m_237115_("tab.elaris.lighting"), light));

        List<FeatureCard> world = new ArrayList<>();
        // The world tab's cards are plain toggles with no slider, choice or change callback.
        world.add(new FeatureCard("water_ssr_enabled",
                Component.m_237115_("option.elaris.water_ssr"),
                Component.m_237115_("tag.elaris.surface"),
                Component.m_237115_("desc.elaris.water_ssr"),
                Component.m_237115_("impact.elaris.medium"),
                0xFF00E5FF,
                ConfigOption.bool("water_ssr_enabled", "option.elaris.water_ssr", "desc.elaris.water_ssr", client.waterSsrEnabled), null));
        world.add(new FeatureCard("wet_enabled",
                Component.m_237115_("option.elaris.wetness"),
                Component.m_237115_("tag.elaris.weather"),
                Component.m_237115_("desc.elaris.wetness"),
                Component.m_237115_("impact.elaris.low"),
                0xFF38BDF8,
                ConfigOption.bool("wet_enabled", "option.elaris.wetness", "desc.elaris.wetness", client.wetEnabled), null));
        world.add(new FeatureCard("plants_wave_enabled",
                Component.m_237115_("option.elaris.foliage"),
                Component.m_237115_("tag.elaris.physics"),
                Component.m_237115_("desc.elaris.foliage"),
                Component.m_237115_("impact.elaris.minimal"),
                0xFF10B981,
                ConfigOption.bool("plants_wave_enabled", "option.elaris.foliage", "desc.elaris.foliage", client.plantsWaveEnabled), null));
        tabs.add(new Tab("world", Component.m_237115_("tab.elaris.world"), world));

        List<FeatureCard> perf = new ArrayList<>();
        // All three controls on this card call SpatialSuperResolution.onConfigChanged: the toggle,
        // the render-scale slider and the mode choice. The slider runs from 0.5 to 0.85 in steps
        // of 0.05, giving eight positions (0.5, 0.55, up to 0.85), each shown with an "x" suffix.
        // The mode label is "ESS 1.1 (Ultra)" only for ESS_1_1. Any other EssMode constant,
        // including one added later, is labelled "ESS 1.0".
        perf.add(new FeatureCard("ess_enabled",
                Component.m_237115_("option.elaris.upscaling"),
                Component.m_237115_("tag.elaris.performance"),
                Component.m_237115_("desc.elaris.upscaling"),
                Component.m_237115_("impact.elaris.boost_high"),
                0xFF10B981,
                ConfigOption.bool("ess_enabled", "option.elaris.upscaling", "desc.elaris.upscaling", client.essEnabled)
                        .onChanged(v -> SpatialSuperResolution.onConfigChanged()),
                ConfigOption.decimal("ess_render_scale", "option.elaris.upscaling_scale", "desc.elaris.upscaling_scale",
                        client.essRenderScale, 0.5, 0.85, 0.05, "x")
                        .onChanged(v -> SpatialSuperResolution.onConfigChanged()),
                ConfigOption.enumeration("ess_mode", "option.elaris.upscaling_mode", "desc.elaris.upscaling_mode",
                        client.essMode, List.of(ElarisConfig.EssMode.values()),
                        m -> Component.m_237113_(m == ElarisConfig.EssMode.ESS_1_1 ? "ESS 1.1 (Ultra)" : "ESS 1.0"),
                        m -> SpatialSuperResolution.onConfigChanged())));
        // Toggling frame generation calls TemporalFrameSystem.onConfigChanged rather than the
        // upscaler's hook, although both cards sit in the same tab.
        perf.add(new FeatureCard("ess_fg_enabled",
                Component.m_237115_("option.elaris.framegen"),
                Component.m_237115_("tag.elaris.temporal"),
                Component.m_237115_("desc.elaris.framegen"),
                Component.m_237115_("impact.elaris.boost_med"),
                0xFF10B981,
                ConfigOption.bool("ess_fg_enabled", "option.elaris.framegen", "desc.elaris.framegen", client.essFgEnabled)
                        .onChanged(v -> TemporalFrameSystem.onConfigChanged()), null));
        tabs.add(new Tab("performance", Component.m_237115_("tab.elaris.performance"), perf));

        // The tab list and each card list are ArrayLists built fresh on this call.
        return tabs;
    }
}
