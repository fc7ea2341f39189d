package com.lorvotix.elaris.client.shadow.gpu;

/**
 * What the NeoGpu vanilla receivers sample in one frame: the volume of the blocks around the camera
 * (a 2D texture sizeX wide with its sizeZ slices of sizeY rows stacked; per block, red: it
 * occludes, green: the light it emits over 15), fineScale cells per block, its corner relative to
 * the camera and its size in blocks, and the six fast light faces (3D, PX to NZ): the sunlight or
 * moonlight each face of an open block receives unblocked.
 */
public record GpuFrameState(boolean enabled, boolean fastShadowsEnabled, int fineScale, int volumeTexture, float minX,
        float minY, float minZ, float sizeX, float sizeY, float sizeZ, int fastLightPX, int fastLightNX, int fastLightPY,
        int fastLightNY, int fastLightPZ, int fastLightNZ) {

    public static final GpuFrameState DISABLED = new GpuFrameState(false, false, 1, 0, 0F, 0F, 0F, 0F, 0F, 0F, 0, 0, 0, 0, 0, 0);
}
