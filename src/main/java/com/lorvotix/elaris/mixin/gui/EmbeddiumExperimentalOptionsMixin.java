/*
 * Adds a refresh entry to the Embeddium video options screen. ElarisEmbeddiumOptions reconciles
 * the experimental options into the page list using a per-screen pending map. When the helper
 * reports a change, the search model is rebuilt over the pages and then the whole UI. The pending
 * map is emptied at the start of undo and apply, and the refresh runs again once either returns.
 */
package com.lorvotix.elaris.mixin.gui;

import com.lorvotix.elaris.client.gui.embeddium.ElarisEmbeddiumOptions;
import com.lorvotix.elaris.client.gui.embeddium.ExperimentalOptionsHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;
import org.embeddedt.embeddium.gui.EmbeddiumVideoOptionsScreen;
import org.embeddedt.embeddium.gui.frame.components.SearchTextFieldModel;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Embeddium-Neo screen has its own rebuild contract, but not its own refresh entry.
 */
@Mixin(value = EmbeddiumVideoOptionsScreen.class, remap = false)
public abstract class EmbeddiumExperimentalOptionsMixin implements ExperimentalOptionsHost {

    @Shadow
    @Final
    private List<OptionPage> pages;

    @Shadow
    @Final
    @Mutable
    private SearchTextFieldModel searchTextModel;

    @Shadow
    public abstract void rebuildUI();

    /**
     * Passed by reference to every refresh call, so its entries carry over between refreshes until
     * undo or apply clears them.
     */
    @Unique
    private final Map<OptionIdentifier<?>, Object> elaris$hiddenPending = new HashMap<>();

    @Override
    public void elaris$refreshExperimentalOptions() {
        if (ElarisEmbeddiumOptions.refreshExperimentalOptions(pages, elaris$hiddenPending)) {
            // The search model is built over the page list, so it is replaced before rebuildUI
            // whenever the pages change; @Mutable is what allows reassigning this final shadowed
            // field.
            searchTextModel = new SearchTextFieldModel(pages, (EmbeddiumVideoOptionsScreen) (Object) this);
            rebuildUI();
        }
    }

    @Inject(method = {"undoChanges", "applyChanges"}, at = @At("HEAD"))
    private void elaris$discardHiddenChanges(CallbackInfo callbackInfo) {
        // At HEAD, so pending entries are gone before the screen's own undo or apply logic runs.
        elaris$hiddenPending.clear();
    }

    @Inject(method = {"undoChanges", "applyChanges"}, at = @At("RETURN"))
    private void elaris$refreshAfterChanges(CallbackInfo callbackInfo) {
        // At RETURN, so the refresh sees the committed or reverted values; nothing is rebuilt
        // unless the helper reports a change.
        elaris$refreshExperimentalOptions();
    }
}
