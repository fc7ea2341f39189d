package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Stand-in for Minecraft's client main class: starts the stand-in client in the working directory
 * as the game directory, loads the mods through the stand-in FML with their configs, prints what
 * it loaded and exits.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("").toAbsolutePath();
        ModLoader.get().loadMods(gameDir);
        ModList.get().getMods().forEach(mod ->
                System.out.println("[client] mod " + mod.getModId() + " " + mod.getVersion()));
        for (ModConfig config : ModLoader.get().getConfigs()) {
            System.out.println("[client] config " + config.getFullPath());
            for (String line : Files.readAllLines(config.getFullPath())) {
                if (!line.isBlank() && !line.stripLeading().startsWith("#")) {
                    System.out.println("[client]   " + line.strip());
                }
            }
        }
        ModLoader.get().stopConfigWatcher();
    }
}
