/*
 * Adds an Elaris status block to the right-hand column of the debug overlay. It runs at lowest
 * priority, so it sees the list after other handlers have edited it. It reads the config and the
 * Vulkan, temporal, water and budget modules to build coloured rows, wraps each row to a width
 * taken from the window, and inserts them after a blank separator placed three rows below the
 * "Display: " line.
 */
package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.client.temporal.QualityBudgetGuard;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class ElarisRendererInfo {
    private ElarisRendererInfo() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing unless the first options flag is set and the second is clear.
        if (!minecraft.f_91066_.f_92063_ || minecraft.f_91066_.f_92062_) return;
        ArrayList<String> right = event.getRight();
        int insertAt = 0;
        // If no "Display: " row exists, insertAt stays 0 and the block goes at the top of the
        // column.
        for (int i = 0; i < right.size(); i++) {
            if (right.get(i).startsWith("Display: ")) {
                // The clamp keeps the later add valid: with "Display: " at index 5 of 7 rows,
                // min(8, 7) gives 7, so the block is appended at the end.
                insertAt = Math.min(i + 3, right.size());
                break;
            }
        }
        right.add(insertAt, "");

        ArrayList<String> lines = new ArrayList<>();
        lines.add(ChatFormatting.AQUA.toString() + ChatFormatting.BOLD + "[Elaris]");
        lines.add(line("elaris.renderer.core", "OpenGL"));
        lines.add(line("elaris.renderer.processing", VulkanWorldModule.activeApi()));

        ElarisConfig.UpscalerMethod selected = ElarisConfig.getUpscalerMethod();
        ElarisConfig.UpscalerMethod active = SpatialSuperResolution.activeMethod();
        lines.add(line("elaris.renderer.selected", methodName(selected)));
        // When the mod is disabled, the active row shows the OFF name, whatever
        // SpatialSuperResolution reports.
        lines.add(line("elaris.renderer.active", ElarisConfig.isEnabled() ? methodName(active) : methodName(ElarisConfig.UpscalerMethod.OFF)));

        if (ElarisConfig.CLIENT.essFgEnabled.get()) {
            lines.add(line("elaris.renderer.fg_status", Component.m_237115_(
                    "elaris.fg." + TemporalFrameSystem.statusKey()).getString()));
            lines.add(Component.m_237110_("elaris.renderer.fg_rates",
                    TemporalFrameSystem.realFps(),
                    TemporalFrameSystem.generatedFps()).getString());
        }
        if (ElarisConfig.CLIENT.waterQuality.get() == ElarisConfig.WaterQuality.HIGH) {
            lines.add(line("elaris.renderer.water",
                    Component.m_237115_("elaris.water." + WaterHighRenderer.reason()).getString()));
        }

        // These rows depend only on the selected method, so they appear even when another method
        // is actually running.
        if (selected == ElarisConfig.UpscalerMethod.DLSS) {
            lines.add(line("elaris.renderer.dlss_runtime", "310.9.1.0"));
            lines.add(line("elaris.renderer.dlss_model", ElarisConfig.CLIENT.dlssModel.get().label()));
        }
        // Budget reasons are shown only when the mod is on, frame-time auto-upscaling is enabled
        // and some upscaler is selected.
        if (ElarisConfig.isEnabled() && ElarisConfig.CLIENT.upscalingAutoByFrameTime.get() && selected != ElarisConfig.UpscalerMethod.OFF) {
            String budget = QualityBudgetGuard.nativeReason();
            lines.add(Component.m_237110_("elaris.renderer.auto_reason",
                    Component.m_237115_("elaris.renderer.auto." + budget)).getString());
            if (QualityBudgetGuard.hasComparison()) {
                lines.add(Component.m_237110_("elaris.renderer.auto_cost",
                        QualityBudgetGuard.gpuComparison(), QualityBudgetGuard.cpuComparison()).getString());
            }
        }
        if (selected.isVulkan()) {
            // Locale.ROOT keeps the three-decimal wait time using a dot separator on every system
            // locale.
            lines.add(Component.m_237110_("elaris.renderer.queue_wait",
                    String.format(Locale.ROOT, "%.3f", VulkanWorldModule.queueWaitMs()),
                    VulkanWorldModule.queueBypasses()).getString());
        }
        if (VulkanWorldModule.pipelined()) {
            lines.add(Component.m_237115_("elaris.renderer.pipeline_delay").getString());
        }
        if (VulkanWorldModule.cachedSizes() > 0) {
            lines.add(Component.m_237110_("elaris.renderer.cached_sizes", VulkanWorldModule.cachedSizes()).getString());
        }
        // A mismatch between selected and active is explained by the bypass reason key if one is
        // set, otherwise by the module's frame status; each newline-separated part becomes its own
        // yellow row.
        if (ElarisConfig.isEnabled() && selected != active) {
            Component status = !SpatialSuperResolution.bypassReason().isEmpty()
                    ? Component.m_237115_("elaris.renderer.bypass." + SpatialSuperResolution.bypassReason())
                    : VulkanWorldModule.frameStatus();
            for (String row : status.getString().split("\n")) {
                lines.add(ChatFormatting.YELLOW + row);
            }
        }

        // Half the window value minus 24, clamped to 100..300: a value of 500 gives 226, while
        // 1000 gives 476, which is capped at 300.
        int wrapWidth = Math.max(100, Math.min(300, minecraft.m_91268_().m_85445_() / 2 - 24));
        ArrayList<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            // Continuation rows keep the colour of the line they were split from
            String prefix = line.startsWith(ChatFormatting.YELLOW.toString())
                    ? ChatFormatting.YELLOW.toString() : ChatFormatting.AQUA.toString();
            while (minecraft.f_91062_.m_92895_(line) > wrapWidth) {
                String part = minecraft.f_91062_.m_92834_(line, wrapWidth);
                // An empty part would leave the line unchanged and the loop would never end.
                if (part.isEmpty()) {
                    break;
                }
                int breakAt = part.lastIndexOf(' ');
                // The row is cut at the last space only when that space is past the middle: in a
                // 40-character part, a space at index 30 cuts there, while one at 10 keeps all 40
                // characters and splits a word.
                if (breakAt > part.length() / 2) {
                    part = part.substring(0, breakAt);
                }
                wrapped.add(part);
                line = prefix + line.substring(part.length()).stripLeading();
            }
            wrapped.add(line);
        }
        // The +1 places the wrapped rows after the blank separator added at insertAt.
        right.addAll(insertAt + 1, wrapped);
    }

    private static String line(String key, String value) {
        // The value fills the key's format argument, and the row starts in aqua.
        return ChatFormatting.AQUA + Component.m_237110_(key, value).getString();
    }

    private static String methodName(ElarisConfig.UpscalerMethod method) {
        // The enum name is lowercased with Locale.ROOT, so DLSS maps to
        // "elaris.options.upscaler.dlss" under any locale.
        return Component.m_237115_("elaris.options.upscaler." + method.name().toLowerCase(Locale.ROOT)).getString();
    }
}
