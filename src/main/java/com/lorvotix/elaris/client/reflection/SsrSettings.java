package com.lorvotix.elaris.client.reflection;

/**
 * How one consumer traces screen-space reflections: coarse and refinement steps, the longest ray
 * and the depth a hit may lie behind the surface (in blocks), the reflection's strength and the
 * fraction of the screen edge it fades over.
 */
public record SsrSettings(boolean enabled, int coarseSteps, int refinementSteps, float maxDistance, float thickness,
        float strength, float edgeFade) {}
