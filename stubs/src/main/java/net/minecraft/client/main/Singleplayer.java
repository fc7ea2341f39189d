package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.fml.ModLoader;

import org.lwjgl.glfw.GLFW;

/**
 * Part of the stand-in client (Minecraft's world loading and main loop): a world opened from the
 * title screen is the stand-in level, with an integrated server for it, and the client then renders
 * frames until the game is asked to stop (m_91395_), at most a cap, and closes as the game does.
 */
public final class Singleplayer {
    private Singleplayer() {
    }

    /** Loads the world: the stand-in level is entered, its integrated server starts, the title screen closes. */
    public static void open(Minecraft minecraft, String levelId) {
        System.out.println("[client] opening the world \"" + levelId + "\" (the stand-in level) in " + minecraft.f_91069_);
        try {
            Main.enterLevel(minecraft);
        } catch (Exception failure) {
            throw new IllegalStateException("The world \"" + levelId + "\" could not be loaded", failure);
        }
        minecraft.setSingleplayerServer(new IntegratedServer(minecraft));
        minecraft.m_91152_(null);
    }

    /**
     * The frames of the opened world until the game stops or maxFrames were drawn; then the game
     * closes, after an exception thrown in a frame too (the game's crash), which goes on.
     */
    static void play(Minecraft minecraft, int maxFrames) {
        int frames = 0;
        try {
            while (minecraft.isRunning() && frames < maxFrames) {
                Main.frame(minecraft);
                frames++;
            }
        } finally {
            System.out.println("[client] " + frames + " frames; " + (minecraft.isRunning() ? "the frame cap was reached"
                    : "the game was asked to stop"));
            minecraft.close();
            ModLoader.get().stopConfigWatcher();
            GLFW.glfwDestroyWindow(minecraft.m_91268_().m_85439_());
            GLFW.glfwTerminate();
        }
    }
}
