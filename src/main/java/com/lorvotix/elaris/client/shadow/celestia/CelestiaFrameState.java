package com.lorvotix.elaris.client.shadow.celestia;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * What the sky shadow and light receivers sample in one frame. Receivers compare it by reference,
 * so CelestiaShadowEngine hands out a new object whenever a value changes and the same one while
 * nothing does; its matrices and vectors are never changed after it is made.
 *
 * <p>The light matrices take view-space positions to the maps' texture space (x, y and depth in 0
 * to 1). Radii are view depths in blocks (the near cascade up to nearRadius, the far one up to
 * farRadius; the entity map covers entityRadius around the camera), texel sizes are blocks per
 * texel, biases are in the maps' depth units and slopeBias scales them with the surface's slope.
 * cascadeBlendStart is the part of nearRadius from which the near cascade fades to the far one.
 * The textures: the 16x16 lightmaps over (block, sky) light of the sky-only receivers (the
 * celestial light: block light plus the sky ambient) and of the others (block light alone), and
 * the three depth maps; 0 while there is none. The colours are CelestiaLighting's, the direct
 * strength with the light's visibility in it; the ambient colours carry their own level, so
 * ambientStrength is 1.
 */
public record CelestiaFrameState(boolean enabled, boolean skyLightEnabled, boolean entityShadowEnabled, boolean moonLight,
        int celestialLightLutTexture, int blockOnlyLightTexture, int nearDepthTexture, int farDepthTexture,
        int entityDepthTexture, int filterSamples, float nearRadius, float farRadius, float nearTexelSize,
        float farTexelSize, float baseBiasNear, float baseBiasFar, float slopeBias, float cascadeBlendStart,
        float entityTexelSize, float entityBaseBias, float entityRadius, Matrix4f nearLightFromView,
        Matrix4f farLightFromView, Matrix4f entityLightFromView, Vector3f lightDirection, Vector3f directColor,
        Vector3f skyAmbientColor, Vector3f groundAmbientColor, float directStrength, float ambientStrength) {

    /** Nothing to sample: sky shadows and sky light off. */
    public static final CelestiaFrameState DISABLED = new CelestiaFrameState(false, false, false, false, 0, 0, 0, 0, 0,
            0, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, new Matrix4f(), new Matrix4f(), new Matrix4f(),
            new Vector3f(0F, 1F, 0F), new Vector3f(), new Vector3f(), new Vector3f(), 0F, 0F);
}
