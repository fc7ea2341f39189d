/*
 * Registers and builds the Elaris settings pages that Embeddium shows in its video options screen,
 * and rebuilds them when the experimental toggle changes. init hooks createPages into Embeddium's
 * GUI construction event once, and open selects the Elaris general tab before showing the screen.
 * createPages reads the experimental flag and builds four pages of options whose bindings write
 * through the shared ElarisOptionStorage into ElarisConfig, some of them also calling
 * QualityConfigReload.invalidate. The upscaler and anti-aliasing pickers switch each other off
 * through LinkedSelection wrappers. refreshExperimentalOptions swaps in rebuilt pages, carrying
 * over edited values, when the experimental checkbox no longer matches the layout on screen.
 */
package com.lorvotix.elaris.client.gui.embeddium;

import com.google.common.collect.ImmutableList;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.client.vulkan.DlssModel;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionFlag;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpact;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpl;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.control.ControlValueFormatter;
import me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

public final class ElarisEmbeddiumOptions {
   /**
    * Built from the same key that page("general") uses for the general page title, so both show
    * the same text.
    */
   public static final Component PAGE_TITLE = Component.m_237115_("elaris.options.pages.general");

   /**
    * Guards the event listener so repeated init calls never register it twice; it is never reset.
    */
   private static boolean registered = false;

   // Private constructor to prevent instantiation of this utility class
   private ElarisEmbeddiumOptions() {
   }

   /**
    * Safe to call more than once: feature enforcement runs on every call, but the listener is
    * added only on the first.
    */
   public static void init() {
      // Runs before the registration check, so disabled features are enforced again each time init
      // is called.
      ElarisConfig.enforceDisabledFeatures();
      if (!registered) {
         registered = true;
         // Add the Elaris option pages whenever Embeddium constructs its options GUI
         OptionGUIConstructionEvent.BUS.addListener(event -> createPages().forEach(event::addPage));
      }
   }

   /**
    * Records the Elaris general page identifier with EmbeddiumTabSelection; it must be called
    * before the options screen is built for the choice to apply.
    */
   public static void prepareOpen() {
      EmbeddiumTabSelection.remember(OptionIdentifier.create("elaris", "general"));
   }

   public static void open(Screen parent) {
      // Called before the SodiumOptionsGUI is constructed, so the remembered tab is already set
      // when the screen builds its pages.
      prepareOpen();

      // Open the Sodium (Embeddium based) options GUI
      Minecraft mc = Minecraft.m_91087_();
      mc.m_91152_(new SodiumOptionsGUI(parent));
   }

   /**
    * Called by the construction-event listener each time Embeddium builds its options GUI, so
    * every opening gets fresh option objects.
    */
   public static List<OptionPage> createPages() {
      // Enforcement runs before the flag is read, so the layout is chosen from the flag as it
      // stands after enforcement.
      ElarisConfig.enforceDisabledFeatures();
      return createPages(ElarisConfig.isAdvancedExperimentalModeEnabled());
   }

   /**
    * The experimentalEnabled flag decides which layout is built: it picks the experimental tooltip
    * keys, lets Vulkan upscalers into the upscaler list, and adds the DLSS model and Vulkan status
    * options. refreshExperimentalOptions passes the checkbox's value here to rebuild the pages
    * without changing the config first.
    */
   private static List<OptionPage> createPages(boolean experimentalEnabled) {
      ElarisOptionStorage storage = ElarisOptionStorage.INSTANCE;
      // Holder for the experimental checkbox, which is built near the end of this method but read
      // by the upscaler binding above it; lambdas cannot capture a local that is assigned later,
      // so an AtomicReference carries it.
      AtomicReference<Option<Boolean>> experimentalSelection = new AtomicReference<>();

      // Generate the UI names for the effect quality dropdowns based on the enum values
      Component[] effectQualityNames = Arrays.stream(ElarisConfig.EffectQuality.values())
         .map(q -> Component.m_237115_("elaris.options.effectQuality." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);

      // --- MASTER SWITCH ---
      OptionGroup.Builder generalGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "general"));
      // Master switch; its HIGH impact is the only HIGH apart from water quality.
      generalGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "master"))
            .setName(Component.m_237115_("option.elaris.master"))
            .setTooltip(Component.m_237115_("desc.elaris.master"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.elarisEnabled.set(v), opts -> opts.elarisEnabled.get())
            .setImpact(OptionImpact.HIGH).build()
      );

      // --- ATMOSPHERE & SKY ---
      OptionGroup.Builder atmoGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "atmosphere"));
      atmoGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "sky_enabled"))
            .setName(Component.m_237115_("option.elaris.sky_enabled"))
            .setTooltip(Component.m_237115_("desc.elaris.sky_enabled"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.skyEnabled.set(v), opts -> opts.skyEnabled.get())
            .setImpact(OptionImpact.VARIES).build()
      );
      atmoGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "fog_enabled"))
            .setName(Component.m_237115_("option.elaris.fog_enabled"))
            .setTooltip(Component.m_237115_("desc.elaris.fog_enabled"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> {
               opts.fogEnabled.set(v);
               QualityConfigReload.invalidate();
            }, opts -> opts.fogEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // The slider works in whole percent from 0 to 100 and the config stores a fraction. Example:
      // slider 40 stores 0.4; a stored 0.375 reads back as Math.round(37.5) = 38.
      atmoGroup.add(
         OptionImpl.createBuilder(int.class, storage)
            .setId(new ResourceLocation("elaris", "volumetric_fog_intensity"))
            .setName(Component.m_237115_("option.elaris.volumetric_fog_intensity"))
            .setTooltip(Component.m_237115_("desc.elaris.volumetric_fog_intensity"))
            .setControl(opt -> new SliderControl(opt, 0, 100, 1, ControlValueFormatter.percentage()))
            .setBinding((opts, v) -> opts.fogIntensity.set(v / 100.0), opts -> (int)Math.round(opts.fogIntensity.get() * 100.0))
            .setImpact(OptionImpact.MEDIUM).build()
      );
      atmoGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "godrays"))
            .setName(Component.m_237115_("option.elaris.godrays"))
            .setTooltip(Component.m_237115_("desc.elaris.godrays"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.skyVolumetricGodRaysEnabled.set(v), opts -> opts.skyVolumetricGodRaysEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      atmoGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "lens_flare"))
            .setName(Component.m_237115_("option.elaris.lens_flare"))
            .setTooltip(Component.m_237115_("desc.elaris.lens_flare"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.lensFlareEnabled.set(v), opts -> opts.lensFlareEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // The cycling labels come from effectQualityNames, built from EffectQuality.values(), so
      // label i belongs to the constant with ordinal i.
      atmoGroup.add(
         OptionImpl.createBuilder(ElarisConfig.EffectQuality.class, storage)
            .setId(new ResourceLocation("elaris", "atmosphere_quality"))
            .setName(Component.m_237115_("option.elaris.atmosphere_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.atmosphere_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.EffectQuality.class, effectQualityNames))
            .setBinding((opts, v) -> opts.atmosphereQuality.set(v), opts -> opts.atmosphereQuality.get())
            .setImpact(OptionImpact.VARIES).build()
      );

      // --- COLOR SCIENCE ---
      OptionGroup.Builder colorGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "color"));
      // The tonemap checkbox only toggles tonemapEnabled; the curve used is set separately by the
      // colour preset binding below.
      colorGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "tonemap"))
            .setName(Component.m_237115_("option.elaris.tonemap"))
            .setTooltip(Component.m_237115_("desc.elaris.tonemap"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.tonemapEnabled.set(v), opts -> opts.tonemapEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // Generate UI names for color presets
      Component[] presetNames = Arrays.stream(ElarisConfig.ColorPreset.values())
         .map(p -> {
            // Each preset gets an explicit label key; a ColorPreset constant not listed here
            // throws IncompatibleClassChangeError while the pages are being built.
            MutableComponent displayName;
            switch (p) {
               case FILMIC_NATURAL:
                  displayName = Component.m_237115_("elaris.options.colorPreset.filmic_natural");
                  break;
               case FANTASY_VIBRANT:
                  displayName = Component.m_237115_("elaris.options.colorPreset.fantasy_vibrant");
                  break;
               case NORDIC_ATMOSPHERIC:
                  displayName = Component.m_237115_("elaris.options.colorPreset.nordic_atmospheric");
                  break;
               default:
                  throw new IncompatibleClassChangeError();
            }
            return displayName;
         })
         .toArray(Component[]::new);
      // The presetNames order follows ColorPreset.values(), matching the cycling order of the
      // control.
      colorGroup.add(
         OptionImpl.createBuilder(ElarisConfig.ColorPreset.class, storage)
            .setId(new ResourceLocation("elaris", "color_preset"))
            .setName(Component.m_237115_("option.elaris.color_preset"))
            .setTooltip(Component.m_237115_("desc.elaris.color_preset"))
            .setControl(opt -> new CyclingControl(opt, ElarisConfig.ColorPreset.class, presetNames))
            .setBinding((opts, v) -> {
               // Stores the preset, then copies its ordinal into Tonemap.tonemapMode, so the
               // tonemap mode number depends on the declaration order of ColorPreset; reordering
               // its constants changes which mode each preset selects.
               opts.colorPreset.set(v);
               // Keep the tonemap mode in sync with the selected preset
               Tonemap.tonemapMode = v.ordinal();
            }, opts -> opts.colorPreset.get())
            .setImpact(OptionImpact.LOW).build()
      );

      // --- LIGHTING ---
      OptionGroup.Builder lightingGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "lighting"));
      lightingGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "skylight"))
            .setName(Component.m_237115_("option.elaris.skylight"))
            .setTooltip(Component.m_237115_("desc.elaris.skylight"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.skyLightEnabled.set(v), opts -> opts.skyLightEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // Labels follow LightingQuality.values() order, one per constant, lowercase name appended to
      // the key.
      Component[] lightingNames = Arrays.stream(ElarisConfig.LightingQuality.values())
         .map(q -> Component.m_237115_("elaris.options.lightingQuality." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      lightingGroup.add(
         OptionImpl.createBuilder(ElarisConfig.LightingQuality.class, storage)
            .setId(new ResourceLocation("elaris", "lighting_quality"))
            .setName(Component.m_237115_("option.elaris.lighting_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.lighting_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.LightingQuality.class, lightingNames))
            .setBinding((opts, v) -> opts.lightingQuality.set(v), opts -> opts.lightingQuality.get())
            .setImpact(OptionImpact.LOW).build()
      );
      lightingGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "gtao"))
            .setName(Component.m_237115_("option.elaris.gtao"))
            .setTooltip(Component.m_237115_("desc.elaris.gtao"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.gtaoEnabled.set(v), opts -> opts.gtaoEnabled.get())
            .setImpact(OptionImpact.MEDIUM).build()
      );
      // Shares effectQualityNames with the atmosphere, bloom and reflection quality pickers, since
      // all four cycle through EffectQuality.
      lightingGroup.add(
         OptionImpl.createBuilder(ElarisConfig.EffectQuality.class, storage)
            .setId(new ResourceLocation("elaris", "gtao_quality"))
            .setName(Component.m_237115_("option.elaris.gtao_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.gtao_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.EffectQuality.class, effectQualityNames))
            .setBinding((opts, v) -> opts.gtaoQuality.set(v), opts -> opts.gtaoQuality.get())
            .setImpact(OptionImpact.VARIES).build()
      );
      lightingGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "bloom_enabled"))
            .setName(Component.m_237115_("option.elaris.bloom_enabled"))
            .setTooltip(Component.m_237115_("desc.elaris.bloom_enabled"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.kawaseBloomEnabled.set(v), opts -> opts.kawaseBloomEnabled.get())
            .setImpact(OptionImpact.MEDIUM).build()
      );
      lightingGroup.add(
         OptionImpl.createBuilder(ElarisConfig.EffectQuality.class, storage)
            .setId(new ResourceLocation("elaris", "bloom_quality"))
            .setName(Component.m_237115_("option.elaris.bloom_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.bloom_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.EffectQuality.class, effectQualityNames))
            .setBinding((opts, v) -> opts.bloomQuality.set(v), opts -> opts.bloomQuality.get())
            .setImpact(OptionImpact.VARIES).build()
      );

      // --- WORLD & SCENE ---
      OptionGroup.Builder worldGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "world"));
      // Collects the fine-tuning sliders from this section; the group is placed on the advanced
      // page, not beside the toggles it tunes.
      OptionGroup.Builder appearanceAdjustments = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "appearance_adjustments"));
      Component[] waterNames = Arrays.stream(ElarisConfig.WaterQuality.values())
         .map(q -> Component.m_237115_("elaris.water.quality." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      // Water quality folds the waterEnabled flag into the picker rather than exposing a separate
      // checkbox.
      worldGroup.add(
         OptionImpl.createBuilder(ElarisConfig.WaterQuality.class, storage)
            .setId(new ResourceLocation("elaris", "water_quality"))
            .setName(Component.m_237115_("option.elaris.water_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.water_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.WaterQuality.class, waterNames))
            .setBinding((opts, v) -> {
               // Choosing any quality other than VANILLA also switches water on; choosing VANILLA
               // leaves waterEnabled as it was. The getter shows VANILLA whenever waterEnabled is
               // false, whatever quality is stored, so a stored HIGH-type value with water off
               // reads back as VANILLA.
               opts.waterQuality.set(v);
               if (v != ElarisConfig.WaterQuality.VANILLA) {
                  opts.waterEnabled.set(true);
               }
            }, opts -> opts.waterEnabled.get() ? opts.waterQuality.get() : ElarisConfig.WaterQuality.VANILLA)
            .setImpact(OptionImpact.HIGH).build()
      );
      Component[] pbrNames = Arrays.stream(ElarisConfig.PbrMode.values())
         .map(q -> Component.m_237115_("elaris.options.pbr." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      worldGroup.add(
         OptionImpl.createBuilder(ElarisConfig.PbrMode.class, storage)
            .setId(new ResourceLocation("elaris", "pbr_materials"))
            .setName(Component.m_237115_("option.elaris.pbr_materials"))
            .setTooltip(Component.m_237115_("desc.elaris.pbr_materials"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.PbrMode.class, pbrNames))
            .setBinding((opts, v) -> opts.pbrMode.set(v), opts -> opts.pbrMode.get())
            .setImpact(OptionImpact.MEDIUM).build()
      );
      // Normal strength slider from 0 to 200 percent in steps of 5, stored as a multiplier: slider
      // 150 stores 1.5.
      appearanceAdjustments.add(OptionImpl.createBuilder(int.class, storage)
         .setId(new ResourceLocation("elaris", "pbr_normals"))
         .setName(Component.m_237115_("option.elaris.pbr_normals"))
         .setTooltip(Component.m_237115_("desc.elaris.pbr_normals"))
         .setControl(option -> new SliderControl(option, 0, 200, 5, ControlValueFormatter.percentage()))
         .setBinding((opts, v) -> opts.pbrNormalStrength.set(v / 100.0), opts -> (int)Math.round(opts.pbrNormalStrength.get() * 100.0))
         .setImpact(OptionImpact.LOW).build());
      // Stored in pixels without scaling, from 256 to 4096 in steps of 256, so the sixteen
      // positions are 256, 512, up to 4096.
      appearanceAdjustments.add(OptionImpl.createBuilder(int.class, storage)
         .setId(new ResourceLocation("elaris", "pbr_texture_limit"))
         .setName(Component.m_237115_("option.elaris.pbr_texture_limit"))
         .setTooltip(Component.m_237115_("desc.elaris.pbr_texture_limit"))
         .setControl(option -> new SliderControl(option, 256, 4096, 256, (v) -> Component.m_237113_(v + " px")))
         .setBinding((opts, v) -> opts.pbrTextureLimit.set(v), opts -> opts.pbrTextureLimit.get())
         .setImpact(OptionImpact.MEDIUM).build());
      worldGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "water_ssr"))
            .setName(Component.m_237115_("option.elaris.water_ssr"))
            .setTooltip(Component.m_237115_("desc.elaris.water_ssr"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.waterSsrEnabled.set(v), opts -> opts.waterSsrEnabled.get())
            .setImpact(OptionImpact.MEDIUM).build()
      );
      worldGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "material_ssr"))
            .setName(Component.m_237115_("option.elaris.material_ssr"))
            .setTooltip(Component.m_237115_("desc.elaris.material_ssr"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.materialSsrEnabled.set(v), opts -> opts.materialSsrEnabled.get())
            .setImpact(OptionImpact.MEDIUM).build()
      );
      worldGroup.add(
         OptionImpl.createBuilder(ElarisConfig.EffectQuality.class, storage)
            .setId(new ResourceLocation("elaris", "reflection_quality"))
            .setName(Component.m_237115_("option.elaris.reflection_quality"))
            .setTooltip(Component.m_237115_("desc.elaris.reflection_quality"))
            .setControl(option -> new CyclingControl(option, ElarisConfig.EffectQuality.class, effectQualityNames))
            .setBinding((opts, v) -> opts.reflectionQuality.set(v), opts -> opts.reflectionQuality.get())
            .setImpact(OptionImpact.VARIES).build()
      );
      worldGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "water_caustics"))
            .setName(Component.m_237115_("option.elaris.water_caustics"))
            .setTooltip(Component.m_237115_("desc.elaris.water_caustics"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.waterCausticsEnabled.set(v), opts -> opts.waterCausticsEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // Same percent-to-multiplier mapping as normal strength: slider 200 stores 2.0, and a stored
      // 0.84 reads back as 84.
      appearanceAdjustments.add(
         OptionImpl.createBuilder(int.class, storage)
            .setId(new ResourceLocation("elaris", "water_caustics_intensity"))
            .setName(Component.m_237115_("option.elaris.water_caustics_intensity"))
            .setTooltip(Component.m_237115_("desc.elaris.water_caustics_intensity"))
            .setControl(opt -> new SliderControl(opt, 0, 200, 5, ControlValueFormatter.percentage()))
            .setBinding((opts, v) -> opts.waterCausticsIntensity.set(v / 100.0),
               opts -> (int)Math.round(opts.waterCausticsIntensity.get() * 100.0))
            .setImpact(OptionImpact.LOW).build()
      );
      worldGroup.add(OptionImpl.createBuilder(boolean.class, storage)
         .setId(new ResourceLocation("elaris", "water_shoreline_fade"))
         .setName(Component.m_237115_("option.elaris.water_shoreline_fade"))
         .setTooltip(Component.m_237115_("desc.elaris.water_shoreline_fade"))
         .setControl(TickBoxControl::new)
         .setBinding((opts, v) -> opts.waterShorelineFadeEnabled.set(v),
            opts -> opts.waterShorelineFadeEnabled.get())
         .setImpact(OptionImpact.LOW).build());
      // The slider shows centimetres and stores metres: slider 25 stores 0.25 and is labelled "25
      // cm"; the range is 5 to 100 in steps of 5.
      appearanceAdjustments.add(OptionImpl.createBuilder(int.class, storage)
         .setId(new ResourceLocation("elaris", "water_shoreline_fade_distance"))
         .setName(Component.m_237115_("option.elaris.water_shoreline_fade_distance"))
         .setTooltip(Component.m_237115_("desc.elaris.water_shoreline_fade_distance"))
         .setControl(opt -> new SliderControl(opt, 5, 100, 5,
            val -> Component.m_237113_(val + " cm")))
         .setBinding((opts, val) -> opts.waterShorelineFadeDistance.set(val / 100.0),
            opts -> (int)Math.round(opts.waterShorelineFadeDistance.get() * 100.0))
         .setImpact(OptionImpact.LOW).build());
      worldGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "foliage"))
            .setName(Component.m_237115_("option.elaris.foliage"))
            .setTooltip(Component.m_237115_("desc.elaris.foliage"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.plantsWaveEnabled.set(v), opts -> opts.plantsWaveEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      worldGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "foliage_backlight"))
            .setName(Component.m_237115_("option.elaris.foliage_backlight"))
            .setTooltip(Component.m_237115_("desc.elaris.foliage_backlight"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> opts.foliageBacklightEnabled.set(v), opts -> opts.foliageBacklightEnabled.get())
            .setImpact(OptionImpact.LOW).build()
      );
      // Backlight intensity uses the same 0–200 percent slider and divide-by-100 storage as the
      // other appearance sliders.
      appearanceAdjustments.add(
         OptionImpl.createBuilder(int.class, storage)
            .setId(new ResourceLocation("elaris", "foliage_backlight_intensity"))
            .setName(Component.m_237115_("option.elaris.foliage_backlight_intensity"))
            .setTooltip(Component.m_237115_("desc.elaris.foliage_backlight_intensity"))
            .setControl(opt -> new SliderControl(opt, 0, 200, 5, ControlValueFormatter.percentage()))
            .setBinding((opts, v) -> opts.foliageBacklightIntensity.set(v / 100.0),
               opts -> (int)Math.round(opts.foliageBacklightIntensity.get() * 100.0))
            .setImpact(OptionImpact.LOW).build()
      );

      // --- PERFORMANCE ---
      OptionGroup.Builder perfGroup = OptionGroup.createBuilder()
         .setId(new ResourceLocation("elaris", "performance"));
      // These two holders let the upscaler and anti-aliasing controls reach each other, since each
      // option is built after the other's control lambda is written. They hold the plain
      // OptionImpl, not the LinkedSelection wrapper, so setting the other option does not fire its
      // listener and the two never bounce changes back and forth.
      AtomicReference<Option<ElarisConfig.UpscalerMethod>> upscalingSelection = new AtomicReference<>();
      AtomicReference<Option<ElarisConfig.AntiAliasingMode>> antialiasingSelection = new AtomicReference<>();
      Component[] algorithmNames = Arrays.stream(ElarisConfig.UpscalerMethod.values())
         .map(q -> Component.m_237115_("elaris.options.upscaler." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      // Unlike most options here, the binding reads and writes through ElarisConfig's static
      // getter and setter instead of the opts object.
      OptionImpl<ElarisConfig.Client, ElarisConfig.UpscalerMethod> upscalingOption = OptionImpl.createBuilder(ElarisConfig.UpscalerMethod.class, storage)
         .setId(new ResourceLocation("elaris", "upscaling"))
         .setName(Component.m_237115_("option.elaris.upscaling"))
         .setTooltip(Component.m_237115_(experimentalEnabled ? "desc.elaris.upscaling.experimental" : "desc.elaris.upscaling"))
            .setControl(opt -> filteredCycleControl(
                  new LinkedSelection<>(opt, method -> {
                        // May still be null if a change arrives before the anti-aliasing option is
                        // built; the check then skips the reset.
                        Option<ElarisConfig.AntiAliasingMode> antialiasing = antialiasingSelection.get();
                        // Any upscaler other than OFF forces anti-aliasing to OFF, keeping the two
                        // mutually exclusive; picking OFF leaves anti-aliasing untouched.
                        if (method != ElarisConfig.UpscalerMethod.OFF && antialiasing != null) {
                           antialiasing.setValue(ElarisConfig.AntiAliasingMode.OFF);
                        }
                  }),
                  ElarisConfig.UpscalerMethod.class,
                  // Vulkan upscalers are only offered in experimental mode on supporting hardware
                  Arrays.stream(ElarisConfig.UpscalerMethod.values())
                        .filter(method -> !method.isVulkan() || experimentalEnabled
                              && ElarisConfig.isUpscalerHardwareAvailable(method))
                        .toArray(ElarisConfig.UpscalerMethod[]::new),
                  algorithmNames
            ))
         .setBinding((opts, v) -> {
            // If a Vulkan upscaler is applied while the experimental checkbox shows true,
            // experimental mode is written to the config first, so it is on before
            // setUpscalerMethod runs, even if the checkbox's own binding has not been applied yet.
            if (v.isVulkan() && experimentalSelection.get().getValue()) {
               ElarisConfig.setAdvancedExperimentalModeEnabled(true);
            }
            ElarisConfig.setUpscalerMethod(v);
            QualityConfigReload.invalidate();
         }, opts -> ElarisConfig.getUpscalerMethod())
         .setImpact(OptionImpact.VARIES).build();
      // Stored right after building, so the anti-aliasing listener can switch the upscaler off
      // once the screen is in use.
      upscalingSelection.set(upscalingOption);
      perfGroup.add(upscalingOption);
      // One label per UiEssPreset constant, in declaration order; there is no LEGACY entry because
      // UiEssPreset has none.
      Component[] essPresetNames = Arrays.stream(UiEssPreset.values())
         .map(p -> Component.m_237115_("elaris.options.essPreset." + p.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      perfGroup.add(
         OptionImpl.createBuilder(UiEssPreset.class, storage)
            .setId(new ResourceLocation("elaris", "upscaling_scale"))
            .setName(Component.m_237115_("option.elaris.upscaling_scale"))
            .setTooltip(Component.m_237115_(experimentalEnabled
               ? "desc.elaris.upscaling_scale.experimental"
               : "desc.elaris.upscaling_scale"))
            .setControl(opt -> new CyclingControl(opt, UiEssPreset.class, essPresetNames))
            .setBinding((opts, v) -> {
               // Relies on every UiEssPreset name also existing in ElarisConfig.EssPreset;
               // otherwise valueOf throws IllegalArgumentException when the value is applied.
               ElarisConfig.EssPreset preset = ElarisConfig.EssPreset.valueOf(v.name());
               opts.essPreset.set(preset);
               // The new render scale is computed by the preset from the current stored scale, and
               // the reload is invalidated after both fields are written.
               opts.essRenderScale.set(preset.scale(opts.essRenderScale.get()));
               QualityConfigReload.invalidate();
            }, opts -> UiEssPreset.valueOf(
               (opts.essPreset.get() == ElarisConfig.EssPreset.LEGACY
                  ? ElarisConfig.EssPreset.nearest(opts.essRenderScale.get())
                  : opts.essPreset.get()).name()))
            .setEnabledPredicate(() -> upscalingOption.getValue() != ElarisConfig.UpscalerMethod.OFF)
            .setImpact(OptionImpact.VARIES).build()
      );
      // Sharpness from 0 to 100 percent in steps of 5, stored as a fraction: slider 35 stores
      // 0.35.
      perfGroup.add(OptionImpl.createBuilder(int.class, storage)
         .setId(new ResourceLocation("elaris", "upscaling_sharpness"))
         .setName(Component.m_237115_("option.elaris.upscaling_sharpness"))
         .setTooltip(Component.m_237115_("desc.elaris.upscaling_sharpness"))
         .setControl(opt -> new SliderControl(opt, 0, 100, 5, ControlValueFormatter.percentage()))
         .setBinding((opts, v) -> opts.essSharpness.set(v / 100.0),
            opts -> (int)Math.round(opts.essSharpness.get() * 100.0))
         .setEnabledPredicate(() -> upscalingOption.getValue() != ElarisConfig.UpscalerMethod.OFF)
         .setImpact(OptionImpact.LOW).build());
      // The DLSS model picker exists only in the experimental layout on hardware reported as
      // DLSS-capable; otherwise the option is never built.
      if (experimentalEnabled && ElarisConfig.isUpscalerHardwareAvailable(ElarisConfig.UpscalerMethod.DLSS)) {
         Component[] dlssModelNames = Arrays.stream(DlssModel.values())
            .map(model -> Component.m_237113_(model.label()))
            .toArray(Component[]::new);
         perfGroup.add(
            OptionImpl.createBuilder(DlssModel.class, storage)
               .setId(new ResourceLocation("elaris", "dlss_model"))
               .setName(Component.m_237115_("option.elaris.dlss_model"))
               .setTooltip(Component.m_237115_("desc.elaris.dlss_model"))
               .setControl(opt -> new CyclingControl(opt, DlssModel.class, dlssModelNames))
               .setBinding((opts, v) -> opts.dlssModel.set(v), opts -> opts.dlssModel.get())
               .setEnabledPredicate(() -> upscalingOption.getValue() == ElarisConfig.UpscalerMethod.DLSS)
               .setImpact(OptionImpact.VARIES).build()
         );
      }
      Component[] aaNames = Arrays.stream(ElarisConfig.AntiAliasingMode.values())
         .map(q -> Component.m_237115_("elaris.options.antiAliasing." + q.name().toLowerCase(Locale.ROOT)))
         .toArray(Component[]::new);
      // Built in the performance section but placed in its own group on the quality page.
      OptionImpl<ElarisConfig.Client, ElarisConfig.AntiAliasingMode> antialiasingOption = OptionImpl.createBuilder(ElarisConfig.AntiAliasingMode.class, storage)
         .setId(new ResourceLocation("elaris", "antialiasing"))
         .setName(Component.m_237115_("option.elaris.antialiasing"))
         .setTooltip(Component.m_237115_("desc.elaris.antialiasing"))
            .setControl(opt -> new CyclingControl(
                  new LinkedSelection<>(opt, mode -> {
                        // Null until antialiasingSelection's partner holder is filled; the check
                        // skips the reset in that case.
                        Option<ElarisConfig.UpscalerMethod> upscaling = upscalingSelection.get();
                        // Any anti-aliasing mode other than OFF switches the upscaler to OFF, the
                        // mirror of the upscaler listener above.
                        if (mode != ElarisConfig.AntiAliasingMode.OFF && upscaling != null) {
                           upscaling.setValue(ElarisConfig.UpscalerMethod.OFF);
                        }
                  }),
                  ElarisConfig.AntiAliasingMode.class,
                  aaNames
            ))
         .setBinding((opts, v) -> {
            // Written through ElarisConfig.setAntiAliasingMode rather than opts, though it is read
            // back from opts.antiAliasingMode.
            ElarisConfig.setAntiAliasingMode(v);
            QualityConfigReload.invalidate();
         }, opts -> opts.antiAliasingMode.get())
         .setImpact(OptionImpact.VARIES).build();
      // Filled before the pages are returned, so the upscaler listener finds it once the screen is
      // interactive.
      antialiasingSelection.set(antialiasingOption);
      // Built here as a finished group because it is handed straight to the quality page.
      OptionGroup antialiasingGroup = OptionGroup.createBuilder()
            .setId(new ResourceLocation("elaris", "antialiasing_settings"))
            .add(antialiasingOption)
            .build();
      perfGroup.add(
         OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "framegen"))
            .setName(Component.m_237115_("option.elaris.framegen"))
            .setTooltip(Component.m_237115_("desc.elaris.framegen"))
            .setControl(TickBoxControl::new)
            .setBinding((opts, v) -> {
               opts.essFgEnabled.set(v);
               QualityConfigReload.invalidate();
            }, opts -> opts.essFgEnabled.get())
            .setImpact(OptionImpact.VARIES).build()
      );

      OptionGroup.Builder experimentalGroup = OptionGroup.createBuilder()
            .setId(new ResourceLocation("elaris", "experimental"));
      // The checkbox's control wraps the option so every click also calls
      // AdvancedExperimentalMode.requestChange with the new value; the binding only writes the
      // flag when changes are applied.
      OptionImpl<ElarisConfig.Client, Boolean> experimentalOption = OptionImpl.createBuilder(boolean.class, storage)
            .setId(new ResourceLocation("elaris", "advanced_experimental_mode"))
            .setName(Component.m_237115_("option.elaris.advanced_experimental_mode"))
            .setTooltip(Component.m_237115_("desc.elaris.advanced_experimental_mode"))
            .setControl(opt -> new TickBoxControl(new LinkedSelection<>(opt, enabled -> AdvancedExperimentalMode.requestChange(opt, enabled))))
            .setBinding((opts, enabled) -> ElarisConfig.setAdvancedExperimentalModeEnabled(enabled), opts -> ElarisConfig.isAdvancedExperimentalModeEnabled())
            .setImpact(OptionImpact.VARIES).build();
      // Makes the checkbox visible to the upscaler binding, which reads its current value.
      experimentalSelection.set(experimentalOption);
      experimentalGroup.add(experimentalOption);
      // The Vulkan status row is built only in the experimental layout; refreshExperimentalOptions
      // uses its presence to tell which layout is on screen.
      if (experimentalEnabled) {
         Component[] vulkanStatusNames = Arrays.stream(VulkanWorldModule.State.values())
               .map(state -> Component.m_237115_("elaris.vulkan.state." + state.name().toLowerCase(Locale.ROOT)))
               .toArray(Component[]::new);
         // A read-only display: the predicate always disables it, writes are ignored, and the
         // getter reports VulkanWorldModule.state().
         experimentalGroup.add(
               OptionImpl.createBuilder(VulkanWorldModule.State.class, storage)
                  .setId(new ResourceLocation("elaris", "experimental_vulkan_status"))
                  .setName(Component.m_237115_("option.elaris.experimental_vulkan_status"))
                  .setTooltip(VulkanWorldModule.statusTooltip())
                  .setControl(opt -> new CyclingControl(opt, VulkanWorldModule.State.class, vulkanStatusNames))
                  .setBinding((opts, value) -> { /* no-op */ }, opts -> VulkanWorldModule.state())
                     .setEnabledPredicate(() -> false)
                  .setImpact(OptionImpact.VARIES).build()
         );
      }

      // Return the fully built list of pages
      return List.of(
         page("general", generalGroup.build(), colorGroup.build()),
         page("quality", atmoGroup.build(), lightingGroup.build(), worldGroup.build(), antialiasingGroup),
         page("performance", perfGroup.build()),
            page("advanced", appearanceAdjustments.build(), experimentalGroup.build())
      );
   }

   @SuppressWarnings("rawtypes")
   public static boolean refreshExperimentalOptions(List<OptionPage> pages, Map<OptionIdentifier<?>, Object> pending) {
      // Remains null if no Elaris page holds the experimental checkbox, in which case nothing is
      // rebuilt.
      Option<Boolean> experimental = null;
      boolean activeVulkanState = false;
      // Snapshot of every Elaris option's current value, keyed by identifier, used to refill the
      // rebuilt options.
      Map<OptionIdentifier<?>, Object> currentValues = new HashMap<>();
      for (OptionPage page : pages) {
         // Pages from other mods are skipped, both here and when the pages are replaced.
         if (!page.getId().getModId().equals("elaris")) {
            continue;
         }
         for (Option<?> option : page.getOptions()) {
            currentValues.put(option.getId(), option.getValue());
            // Options are matched by path only; the namespace is already limited to Elaris by the
            // page check.
            if (option.getId().getPath().equals("advanced_experimental_mode")) {
               experimental = booleanOption(option);
            }
            if (option.getId().getPath().equals("experimental_vulkan_status")) {
               // The status row is only built in the experimental layout, so its presence means
               // the on-screen pages were built with experimental on.
               activeVulkanState = true;
            }
         }
      }
      // Rebuild only when the checkbox disagrees with the layout. Example: checkbox just ticked
      // (true) while no status row exists (false) means a rebuild; checkbox true with the row
      // present means the layout already matches.
      if (experimental == null || experimental.getValue() == activeVulkanState) {
         return false;
      }

      boolean experimentalEnabled = experimental.getValue();
      // Built from the checkbox's unsaved value, not from the config, so the layout can follow the
      // checkbox before changes are applied.
      List<OptionPage> rebuiltPages = createPages(experimentalEnabled);
      HashSet<OptionIdentifier<?>> rebuiltIds = new HashSet<>();
      for (OptionPage rebuiltPage : rebuiltPages) {
         for (Option<?> option : rebuiltPage.getOptions()) {
            rebuiltIds.add(option.getId());
         }
      }
      for (OptionPage page : pages) {
         if (!page.getId().getModId().equals("elaris")) {
            continue;
         }
         for (Option<?> option : page.getOptions()) {
            // Edited options that disappear in the new layout are stashed in pending. Example:
            // change the DLSS model, then untick experimental; the model option is not rebuilt, so
            // its edit is saved and restored if experimental is ticked again later.
            if (option.hasChanged() && !rebuiltIds.contains(option.getId())) {
               pending.put(option.getId(), option.getValue());
            }
         }
      }
      for (OptionPage page : rebuiltPages) {
         for (Option<?> option : page.getOptions()) {
            // Options that existed on screen take their current value; options new to this layout
            // fall back to a value stashed by an earlier rebuild.
            if (currentValues.containsKey(option.getId()) || pending.containsKey(option.getId())) {
               Object value = currentValues.containsKey(option.getId()) ? currentValues.get(option.getId()) : pending.get(option.getId());
               // When leaving experimental mode, a Vulkan upscaler is replaced with OFF, since the
               // rebuilt picker no longer offers Vulkan methods.
               if (!experimentalEnabled && value instanceof ElarisConfig.UpscalerMethod method && method.isVulkan()) {
                  value = ElarisConfig.UpscalerMethod.OFF;
               }
               restorePendingValue(option, value);
            }
         }
         // Each rebuilt page replaces the page with the same identifier in place; a rebuilt page
         // with no match is not added.
         for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getId().equals(page.getId())) {
               pages.set(i, page);
               break;
            }
         }
      }
      return true;
   }

   @SuppressWarnings("unchecked")
   private static Option<Boolean> booleanOption(Option<?> option) {
      // Unchecked cast; it holds because only the boolean experimental checkbox is built under the
      // advanced_experimental_mode path.
      return (Option<Boolean>)option;
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private static <T> void restorePendingValue(Option<T> option, Object value) {
      ((Option)option).setValue(value);
   }

   // Helper to quickly generate OptionPage instances
   private static OptionPage page(String id, OptionGroup... groups) {
      // Page identifiers and title keys come from the same id string, so page("quality") is titled
      // by "elaris.options.pages.quality"; ImmutableList.copyOf rejects null groups.
      return new OptionPage(OptionIdentifier.create("elaris", id), Component.m_237115_("elaris.options.pages." + id), ImmutableList.copyOf(groups));
   }

   /**
    * Creates a cycling control that only offers the given values, labelled with the given localized names.
    */
   private static <T extends Enum<T>> CyclingControl<T> filteredCycleControl(
         Option<T> option,
         Class<T> type,
         T[] values,
         Component[] names
   ) {
      // The control is created with only the allowed values, so filtered-out constants are never
      // offered while cycling.
      CyclingControl<T> control = new CyclingControl<>(option, type, values);
      // Replace the generated names with the localized ones
      System.arraycopy(names, 0, control.getNames(), 0, names.length);
      return control;
   }

   /**
    * Render scale presets shown in the settings screen; each maps to the {@link ElarisConfig.EssPreset} of the
    * same name.
    */
   private enum UiEssPreset {
         /**
          * Declaration order sets the cycling order and the label index in essPresetNames; each
          * name must match an EssPreset constant.
          */
         ULTRA_QUALITY,
         QUALITY,
         BALANCED,
         PERFORMANCE
   }

   /**
    * Option wrapper that forwards everything to its delegate and notifies a listener after each value change,
    * used to keep the upscaler and anti-aliasing selections mutually exclusive.
    */
   private static final class LinkedSelection<T> implements Option<T> {
      /**
       * The real option that stores the value; every method forwards to it.
       */
      private final Option<T> delegate;
      /**
       * Called with the new value after each setValue.
       */
      private final Consumer<T> changed;

      private LinkedSelection(Option<T> delegate, Consumer<T> changed) {
         this.delegate = delegate;
         this.changed = changed;
      }

      @Override
      public void setValue(T value) {
         // The delegate is updated first, so a listener reading other options already sees this
         // one's new value.
         this.delegate.setValue(value);
         this.changed.accept(value);
      }

      @Override
      public OptionIdentifier<T> getId() {
         return this.delegate.getId();
      }

      @Override
      public Component getName() {
         return this.delegate.getName();
      }

      @Override
      public Component getTooltip() {
         return this.delegate.getTooltip();
      }

      @Override
      public OptionImpact getImpact() {
         return this.delegate.getImpact();
      }

      @Override
      public Control<T> getControl() {
         // Returns the delegate's control, not the control built around this wrapper.
         return this.delegate.getControl();
      }

      @Override
      public T getValue() {
         return this.delegate.getValue();
      }

      @Override
      public void reset() {
         this.delegate.reset();
      }

      @Override
      public OptionStorage<?> getStorage() {
         return this.delegate.getStorage();
      }

      @Override
      public boolean isAvailable() {
         return this.delegate.isAvailable();
      }

      @Override
      public boolean hasChanged() {
         // Change tracking stays with the delegate, so the wrapper adds nothing to what counts as
         // changed.
         return this.delegate.hasChanged();
      }

      @Override
      public void applyChanges() {
         this.delegate.applyChanges();
      }

      @Override
      public Collection<OptionFlag> getFlags() {
         return this.delegate.getFlags();
      }
   }

}
