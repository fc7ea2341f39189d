/*
 * Keeps each option only in memory, starting from fixed defaults, unlike the game's Options, which
 * loads and saves them in options.txt.
 */
package net.minecraft.client;

/** Stand-in for Minecraft's net.minecraft.client.Options: only the members Elaris uses, with the game's defaults. */
public class Options {
    public boolean f_92062_;
    public boolean f_92063_;
    public boolean f_92126_ = true;

    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);

    public OptionInstance<Boolean> m_231817_() {
        return enableVsync;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Integer> m_232035_() {
        return framerateLimit;
    }

    public OptionInstance<GraphicsStatus> m_232060_() {
        return graphicsMode;
    }
}
