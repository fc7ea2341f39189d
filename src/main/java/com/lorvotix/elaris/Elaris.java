/*
 * Registers the config first, then adds two mod-bus listeners that react only when the loaded or
 * reloaded config is the client spec, compared by identity. On load, disabled features are
 * enforced and the shader features are refreshed. On reload, the client invalidates the quality
 * reload and other dists re-enforce disabled features. Client-only setup adds Embeddium options
 * and a config-screen factory. Static Forge handlers and a shutdown-time config save are then
 * registered.
 */
package com.lorvotix.elaris;

import com.lorvotix.elaris.client.gui.embeddium.ElarisEmbeddiumOptions;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.config.ElarisConfig;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Mod entry point: registers the configuration, its load/reload listeners
 * and, on the client, the config screen.
 */
@Mod(Elaris.MOD_ID)
public final class Elaris {
    public static final String MOD_ID = "elaris";

    public Elaris() {
        ElarisConfig.register();

        // Runs for every config this mod loads; only the client spec gets its disabled features
        // enforced, and the shader features the first terrain programs compile with read.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((ModConfigEvent.Loading event) -> {
            if (event.getConfig().getSpec() == ElarisConfig.CLIENT_SPEC) {
                ElarisConfig.enforceDisabledFeatures();
                ElarisShaderFeatures.refreshNow();
            }
        });

        FMLJavaModLoadingContext.get().getModEventBus().addListener((ModConfigEvent.Reloading event) -> {
            if (event.getConfig().getSpec() == ElarisConfig.CLIENT_SPEC) {
                // On the client a reload only calls QualityConfigReload.invalidate(); disabled
                // features are enforced directly only when not running on the client.
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    QualityConfigReload.invalidate();
                } else {
                    ElarisConfig.enforceDisabledFeatures();
                }
            }
        });

        if (FMLEnvironment.dist == Dist.CLIENT) {
            ElarisEmbeddiumOptions.init();

            ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> {
                    // prepareOpen() runs each time the config screen is requested, just before a
                    // fresh SodiumOptionsGUI is built around the parent screen it returns to.
                    ElarisEmbeddiumOptions.prepareOpen();
                    return new SodiumOptionsGUI(parent);
                })
            );
        }

        // Registering the Class object hooks up only static @SubscribeEvent methods of Elaris on
        // the Forge bus.
        MinecraftForge.EVENT_BUS.register(Elaris.class);
        // The save runs on its own named thread when the JVM shuts down, so the config is written
        // however the game exits.
        Runtime.getRuntime().addShutdownHook(new Thread(ElarisConfig::save, "Elaris-Config-Save-Shutdown"));
    }

}
