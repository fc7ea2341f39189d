package com.lorvotix.elaris.client.weather;

/**
 * A client-only world-space puddle patch with its texture coordinate range.
 */
public record RainPuddlePatch(double minX, double maxX, double y, double minZ, double maxZ,
                              float u0, float v0, float u1, float v1) {}
