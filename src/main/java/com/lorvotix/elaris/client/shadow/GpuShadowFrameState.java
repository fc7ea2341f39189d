package com.lorvotix.elaris.client.shadow;

/**
 * What the local light receivers sample in one frame. lights holds a vec4 per light (its centre
 * relative to the camera and its reach in blocks) and atlasRects the atlas rectangle (u0, v0, u1,
 * v1) of its six cube faces, side by side in the order PX, NX, PY, NY, PZ, NZ; version changes
 * whenever either array does. shadowMode is 1 while the atlas holds the lights' faces, 0 while the
 * baked hard volume stands in for it; spreadOcclusionStrength is how much of the game's block light
 * a shadowed receiver loses.
 */
public record GpuShadowFrameState(boolean enabled, boolean replaceBlockLight, int lightCount, boolean softShadows,
        int shadowMode, float spreadOcclusionStrength, int atlasTexture, int lightGridTexture, long version, float[] lights,
        float[] atlasRects) {

    public static final GpuShadowFrameState DISABLED = new GpuShadowFrameState(false, false, 0, false, 0, 0F, 0, 0, 0L,
            new float[ElarisGpuShadows.MAX_LIGHTS * 4], new float[ElarisGpuShadows.MAX_LIGHTS * 4]);
}
