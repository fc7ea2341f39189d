package com.lorvotix.elaris.client.atmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Where the sun and the moon are, from the level's time of day. They cross the sky on the game's
 * path, rising in the east (+x) and setting in the west (-x), the moon opposite the sun. The sun
 * lights the world by day, the moon by night.
 */
public final class CelestialPath {
    private CelestialPath() {}

    /**
     * The path at this moment. Directions point towards the body in world space (y up), unit
     * length.
     */
    public static State sample(ClientLevel level, float partialTick) {
        // The time of day is 0 at noon (sun straight up) and 0.75 at sunrise.
        double angle = level.m_46942_(partialTick) * 2.0 * Math.PI;
        Vec3 sun = new Vec3(-Math.sin(angle), Math.cos(angle), 0.0);
        boolean moon = sun.f_82480_ < 0.0;
        return new State(moon ? sun.m_82490_(-1.0) : sun, sun, moon);
    }

    /** activeDirection is the body that lights the world: the sun, or the moon while usingMoon. */
    public record State(Vec3 activeDirection, Vec3 sunDirection, boolean usingMoon) {}
}
