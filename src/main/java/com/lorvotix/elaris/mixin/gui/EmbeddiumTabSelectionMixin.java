/*
 * Keeps the selected option page across rebuilds of the tab frame by storing the selected tab's
 * identifier in EmbeddiumTabSelection. Each call to setTab stores its argument's id first. When a
 * new frame finishes constructing, the stored id is matched against every tab, and a different
 * matching tab becomes the selection and the frame is rebuilt. The section title reference and the
 * stored id are then synced to whichever tab ends up selected.
 */
package com.lorvotix.elaris.mixin.gui;

import com.google.common.collect.Multimap;
import com.lorvotix.elaris.client.gui.embeddium.EmbeddiumTabSelection;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;
import org.embeddedt.embeddium.gui.frame.tab.Tab;
import org.embeddedt.embeddium.gui.frame.tab.TabFrame;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Embeddium-Neo's native frame stores only a group title. This restores the selected
 * option page after a settings-only UI rebuild.
 */
@Mixin(value = TabFrame.class, remap = false)
public abstract class EmbeddiumTabSelectionMixin {

    @Shadow
    @Final
    private Multimap<String, Tab<?>> tabs;

    @Shadow
    @Final
    private AtomicReference<Component> tabSectionSelectedTab;

    @Shadow
    private Tab<?> selectedTab;

    @Shadow
    public abstract void buildFrame();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void elaris$restorePageIdentity(CallbackInfo ci) {
        // A null id means nothing has been stored yet, so the constructor's default selection
        // stays.
        OptionIdentifier<Void> desired = EmbeddiumTabSelection.selectedId();
        if (desired != null) {
            for (Tab<?> tab : tabs.values()) {
                if (tab.id().equals(desired)) {
                    // The frame is rebuilt only when the selection actually changes, which avoids
                    // a second build when the constructor already picked the matching tab.
                    if (selectedTab != tab) {
                        selectedTab = tab;
                        buildFrame();
                    }
                    break;
                }
            }
        }
        // This runs even when no id matched, so the title reference and stored id follow the
        // constructor's own choice; if no tab is selected, both are left untouched.
        if (selectedTab != null) {
            tabSectionSelectedTab.set(selectedTab.title());
            EmbeddiumTabSelection.remember(selectedTab.id());
        }
    }

    @Inject(method = "setTab", at = @At("HEAD"))
    private void elaris$rememberPageIdentity(Tab<?> tab, CallbackInfo ci) {
        // At HEAD, so the id is stored before setTab does anything with the tab.
        EmbeddiumTabSelection.remember(tab.id());
    }
}
