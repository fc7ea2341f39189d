/*
 * Adds the same experimental-options refresh to the Sodium options GUI, with its own per-screen
 * pending map. When the helper reports a change, the page list is searched for the page whose id
 * equals the current page's, and that page is selected again so the screen shows the refreshed
 * instance. The map is cleared at the start of undo and apply, and a refresh follows once either
 * returns.
 */
package com.lorvotix.elaris.mixin.gui;

import com.lorvotix.elaris.client.gui.embeddium.ElarisEmbeddiumOptions;
import com.lorvotix.elaris.client.gui.embeddium.ExperimentalOptionsHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the Sodium options screen reconciled after the experimental options are refreshed.
 */
@Mixin(value = SodiumOptionsGUI.class, remap = false)
public abstract class SodiumExperimentalOptionsMixin implements ExperimentalOptionsHost {

    @Shadow
    @Final
    private List<OptionPage> pages;

    @Shadow
    private OptionPage currentPage;

    @Shadow
    public abstract void setPage(OptionPage page);

    /**
     * Passed by reference to every refresh call, so its entries persist between refreshes until
     * undo or apply clears them.
     */
    @Unique
    private final Map<OptionIdentifier<?>, Object> elaris$hiddenPending = new HashMap<>();

    @Override
    public void elaris$refreshExperimentalOptions() {
        if (ElarisEmbeddiumOptions.refreshExperimentalOptions(pages, elaris$hiddenPending)) {
            for (OptionPage page : pages) {
                // Matching by id rather than by reference picks up a page object that has the same
                // id but is a different instance. currentPage must be non-null here. If no page
                // matches, the current page is left unchanged.
                if (page.getId().equals(currentPage.getId())) {
                    setPage(page);
                    break;
                }
            }
        }
    }

    @Inject(method = {"undoChanges", "applyChanges"}, at = @At("HEAD"))
    private void elaris$discardHiddenChanges(CallbackInfo callbackInfo) {
        // Runs at HEAD, before the screen's own undo or apply logic.
        elaris$hiddenPending.clear();
    }

    @Inject(method = {"undoChanges", "applyChanges"}, at = @At("RETURN"))
    private void elaris$refreshAfterChanges(CallbackInfo callbackInfo) {
        // Runs at RETURN, so the refresh works on the committed or reverted values.
        elaris$refreshExperimentalOptions();
    }
}
