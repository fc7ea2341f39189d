/*
 * Detects which client config values changed and notifies the affected renderers on the render
 * thread. invalidate bumps a revision counter and queues at most one render call at a time. That
 * call compares a fresh snapshot of every ConfigValue field of ElarisConfig.Client against the
 * last applied snapshot and passes the names of the differing fields to apply. apply maps those
 * names to subsystem flags through a ConfigInvalidationPlan and also tests a few names directly.
 * The applied map is written only from initialize, when on the render thread, or from the queued
 * render call.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;
import com.lorvotix.elaris.client.atmosphere.AtmosphereLuts;
import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.lighting.KawaseBloomRenderer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.ForgeConfigSpec;

public final class QualityConfigReload {
    /**
     * Set while a render call is queued and not yet finished, so a burst of invalidate calls
     * collapses into one queued call.
     */
    private static final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Bumped on every invalidate; the queued call compares it before and after running to catch
     * changes that arrived meanwhile.
     */
    private static final AtomicLong revision = new AtomicLong();
    /**
     * Public fields only, read once; snapshot keeps just those whose type is a
     * ForgeConfigSpec.ConfigValue.
     */
    private static final Field[] fields = ElarisConfig.Client.class.getFields();
    /**
     * Last snapshot acted on; while null, every current key counts as changed.
     */
    private static Map<String, Object> applied;

    private QualityConfigReload() {
    }

    public static void initialize() {
        // Seeds the baseline once, on the render thread and after the spec has loaded, so the
        // first reload reports real differences instead of every key.
        if (RenderSystem.isOnRenderThread() && applied == null && ElarisConfig.CLIENT_SPEC.isLoaded()) {
            applied = snapshot();
        }
    }

    public static void invalidate() {
        revision.incrementAndGet();
        schedule();
    }

    private static void schedule() {
        if (!pending.compareAndSet(false, true)) {
            return;
        }
        RenderSystem.recordRenderCall(() -> {
            // Read before snapshot, so an invalidate landing mid-run leaves revision different and
            // forces another pass.
            long observed = revision.get();
            try {
                // Called before the snapshot, so the comparison sees the config as it stands after
                // this call.
                ElarisConfig.enforceDisabledFeatures();
                Map<String, Object> current = snapshot();
                Set<String> changed = new HashSet<>();
                for (Map.Entry<String, Object> entry : current.entrySet()) {
                    // A key absent from applied reads as null, so a newly present value counts as
                    // changed; keys that vanished are never reported because only current is
                    // iterated.
                    if (applied == null || !Objects.equals(applied.get(entry.getKey()), entry.getValue())) {
                        changed.add(entry.getKey());
                    }
                }
                if (!changed.isEmpty()) {
                    apply(changed);
                }
                // Stored even when nothing changed; if apply throws, this is skipped and the same
                // keys are reported again on the next pass.
                applied = current;
            } finally {
                // Cleared before the revision check so the nested schedule can win compareAndSet.
                // Example: revision 5 observed, an invalidate during the run makes it 6 but its
                // schedule returns early since pending was true; here 6 != 5, so another pass is
                // queued.
                pending.set(false);
                if (revision.get() != observed) {
                    schedule();
                }
            }
        });
    }

    private static Map<String, Object> snapshot() {
        Map<String, Object> values = new HashMap<>();
        try {
            for (Field field : fields) {
                if (ForgeConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
                    // field.get on the CLIENT instance yields the ConfigValue object, whose get()
                    // gives the current value.
                    values.put(field.getName(), ((ForgeConfigSpec.ConfigValue<?>) field.get(ElarisConfig.CLIENT)).get());
                }
            }
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot snapshot Elaris config", failure);
        }
        // Map.copyOf rejects null values, so a ConfigValue returning null throws here.
        return Map.copyOf(values);
    }

    private static void apply(Set<String> changed) {
        // Subsystem flags come from the plan; the checks further down test specific names
        // directly.
        ConfigInvalidationPlan plan = ConfigInvalidationPlan.forChanges(changed);
        if (plan.screen()) {
            ScreenSpaceEffects.onConfigChanged(
                    plan.aoTargets(),
                    plan.reflectionTargets(),
                    plan.materialTargets()
            );
        }
        if (plan.fog()) {
            AtmosphereFog.onConfigChanged();
        }
        if (plan.luts()) {
            AtmosphereLuts.release();
        }
        if (plan.sky()) {
            ElarisSkyRenderer.onConfigChanged();
        }
        if (plan.bloom()) {
            KawaseBloomRenderer.releaseResources();
        }
        // Reconstruction and frame generation are exclusive here: when both flags are set, only
        // SpatialSuperResolution is notified.
        if (plan.reconstruction()) {
            SpatialSuperResolution.onConfigChanged();
        } else if (plan.frameGeneration()) {
            TemporalFrameSystem.onConfigChanged();
        }
        if (plan.antialiasing()) {
            AntiAliasingSystem.onConfigChanged();
        }
        if (plan.vulkan()) {
            VulkanWorldModule.onConfigChanged();
        }
        // True for a change to vulkanGeometryMotion itself, or, while it is on, for a change to
        // any of the three listed switches.
        if (changed.contains("vulkanGeometryMotion")
                || (ElarisConfig.CLIENT.vulkanGeometryMotion.get() && (changed.contains("experimentalVulkanEnabled")
                || changed.contains("essEnabled")
                || changed.contains("advancedExperimentalModeEnabled")))) {
            Minecraft.m_91087_().m_91391_();
        }
        if (changed.contains("singleWorldShadowCapture")) {
            ElarisEngine.markShadowlessCaptureDirty();
        }
        if (changed.contains("waterQuality") || changed.contains("waterEnabled")) {
            WaterHighRenderer.reload();
            // WaterHighRenderer.reload runs either way; the extra teardown happens only when water
            // ends up disabled.
            if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)) {
                WaterSurfaceState.beginFrame();
                WaterSurfaceRenderer.invalidate();
                SharedPostResources.releaseWaterRenderTarget();
                SharedPostResources.releaseWaterOpaqueColor();
            }
        }
        // Prefix match covers every key whose name starts with plantsWave.
        if (changed.stream().anyMatch(name -> name.startsWith("plantsWave"))) {
            GeometryMotionCapture.release();
        }
        // Runs on every apply regardless of what changed, before any terrain rebuild request.
        ElarisShaderFeatures.refreshNow();
        if (plan.terrain()) {
            ElarisShaderFallbackState.requestRebuild();
        }
    }
}
