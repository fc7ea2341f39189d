package com.lorvotix.elaris;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * The stand-in client's start-up for GL tests, in a fresh game directory: a hidden window on the
 * test thread as the render thread, the client instance, and the mods loaded with their configs.
 */
public final class GlClient {
    private GlClient() {
    }

    public static Minecraft start(String name, int width, int height) throws Exception {
        return Main.start(TestGameDir.create(name), width, height);
    }
}
