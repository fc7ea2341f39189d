package net.minecraft.util;

/** Stand-in for Minecraft's net.minecraft.util.Mth: clamping, interpolation and flooring. */
public final class Mth {
    private Mth() {}

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int m_14107_(double value) {
        // Below the int range this gives Integer.MIN_VALUE, where the game's floor wraps to
        // Integer.MAX_VALUE.
        return (int) Math.floor(value);
    }
}
