/*
 * Connects the option GUI to ElarisConfig.CLIENT. Reads run QualityConfigReload.initialize first,
 * and each save forces disabled features off, writes the config, then invalidates the quality
 * reload.
 */
package com.lorvotix.elaris.client.gui.embeddium;

import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.config.ElarisConfig;

import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

public final class ElarisOptionStorage implements OptionStorage<ElarisConfig.Client> {
    public static final ElarisOptionStorage INSTANCE = new ElarisOptionStorage();

    private ElarisOptionStorage() {
    }

    @Override
    public ElarisConfig.Client getData() {
        QualityConfigReload.initialize();
        return ElarisConfig.CLIENT;
    }

    public void save() {
        // This runs before the write, so features that are forced off are saved in their off
        // state.
        ElarisConfig.enforceDisabledFeatures();
        ElarisConfig.save();
        QualityConfigReload.invalidate();
    }
}
