/*
 * Handles toggling the experimental option. Turning it off just refreshes the current screen.
 * Turning it on resets the value to false and opens a warning screen, whose answer becomes the
 * stored value before the original screen is refreshed and shown again.
 */
package com.lorvotix.elaris.client.gui.embeddium;

import me.jellysquid.mods.sodium.client.gui.options.Option;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class AdvancedExperimentalMode {
    private AdvancedExperimentalMode() {
    }

    public static void requestChange(Option<Boolean> option, boolean enabled) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The parent screen is captured before it is replaced, so the callback can return to it.
        Screen parent = minecraft.f_91080_;
        if (!enabled) {
            refresh(parent);
            return;
        }
        // The option stays off unless the user confirms in the warning screen.
        option.setValue(false);
        minecraft.m_91152_(new ExperimentalModeWarningScreen(confirmed -> {
            option.setValue(confirmed);
            refresh(parent);
            minecraft.m_91152_(parent);
        }));
    }

    private static void refresh(Screen screen) {
        if (screen instanceof ExperimentalOptionsHost host) {
            host.elaris$refreshExperimentalOptions();
        }
    }
}
