package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker: loads every registered config
 * and watches the files for outside changes.
 */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);
    private static final long POLL_MILLIS = 500;

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private Thread watcher;

    private ConfigTracker() {
    }

    void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /** Every registered config, in registration order. */
    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    /** Loads each config not loaded yet from configDir, then posts ModConfigEvent.Loading on its mod's bus. */
    public void loadConfigs(Path configDir) {
        // Loads every type at once; Forge's loadConfigs takes a ModConfig.Type and loads only the
        // configs of that type.
        for (ModConfig config : configs) {
            if (!config.isLoaded()) {
                config.load(configDir);
                config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Starts a daemon thread that posts ModConfigEvent.Reloading after a file changes on disk. */
    public synchronized void startWatching() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread(this::watch, "FML config watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public synchronized void stopWatching() {
        if (watcher == null) {
            return;
        }
        watcher.interrupt();
        try {
            if (watcher != Thread.currentThread()) {
                watcher.join();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        watcher = null;
    }

    /**
     * Polls each file's size and modification time, whereas Forge watches each config file through
     * night-config's FileWatcher.
     */
    private void watch() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException interrupted) {
                return;
            }
            for (ModConfig config : configs) {
                try {
                    if (config.reloadIfChanged()) {
                        LOGGER.info("Reloaded config {}", config.getFullPath());
                        config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
                    }
                } catch (RuntimeException failure) {
                    LOGGER.error("Failed to reload config {}", config.getFileName(), failure);
                }
            }
        }
    }
}
