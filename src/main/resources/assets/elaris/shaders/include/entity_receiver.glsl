// The entity and armor receivers' fragment shader: the entity texture lit by the Elaris sky light
// and sun shadows (CelestiaFrameState, through ShaderInstanceSkyShadowMixin: samplers and
// uniforms of the shader JSON), the local light shadows and the vanilla volume (raw uniforms), the
// block light test, with the sky component or the motion at location 3. Without sky light the
// game's light levels light it.

#moj_import <elaris:lighting.glsl>

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

uniform sampler2D ElarisBlockOnlyLightSampler;
uniform sampler2D ElarisShadowMap0;
uniform sampler2D ElarisShadowMap1;
uniform sampler2D ElarisEntityShadowMap;
uniform mat4 ElarisLightFromView0;
uniform mat4 ElarisLightFromView1;
uniform mat4 ElarisEntityLightFromView;
uniform vec4 ElarisCascadeData;
uniform vec4 ElarisBiasData;
uniform vec4 ElarisEntityShadowData;
uniform int ElarisSkyShadowEnabled;
uniform int ElarisEntityShadowEnabled;
uniform int ElarisEntityShadowCasterPass;
uniform int ElarisSkyLightEnabled;
uniform int ElarisFilterSamples;
uniform vec3 ElarisLightDirection;
uniform vec3 ElarisDirectColor;
uniform vec3 ElarisSkyAmbientColor;
uniform vec3 ElarisGroundAmbientColor;
uniform float ElarisDirectStrength;
uniform float ElarisAmbientStrength;
uniform float ElarisVanillaBlockLightInSunShadows;

uniform sampler2D ElarisLocalShadowAtlas;
uniform sampler2D ElarisLocalLightGrid;
uniform int ElarisLocalShadowEnabled;
uniform int ElarisLocalReplaceBlockLight;
uniform int ElarisLocalSoftShadows;
uniform int ElarisLocalShadowMode;
uniform float ElarisLocalSpreadOcclusion;
uniform int ElarisLocalLightCount;
uniform vec4 ElarisLocalLights[8];
uniform vec4 ElarisLocalAtlasRect[8];
uniform int ElarisLocalBakedHardEnabled;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardPX;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardNX;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardPY;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardNY;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardPZ;
layout(binding = 10) uniform sampler3D ElarisLocalBakedHardNZ;
uniform vec3 ElarisLocalBakedHardMin;
uniform vec3 ElarisLocalBakedHardSize;

uniform int ElarisNeoGpuVanillaEnabled;
uniform sampler2D ElarisNeoGpuVanillaVolume;
uniform int ElarisNeoGpuFastShadowsEnabled;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightPX;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightNX;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightPY;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightNY;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightPZ;
layout(binding = 10) uniform sampler3D ElarisNeoGpuFastLightNZ;
uniform int ElarisNeoGpuVanillaFineScale;
uniform vec3 ElarisNeoGpuVanillaMin;
uniform vec3 ElarisNeoGpuVanillaSize;

uniform int ElarisBlockLightCount;
uniform vec4 ElarisBlockLights[16];

// The game's fog (the render system's, as the game sets it on every draw).
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform int FogShape;

uniform int ElarisSkyCaptureEnabled;
uniform vec4 ElarisSkyFogColor;
uniform vec2 ElarisSkyFogRange;
uniform int ElarisSkyFogShape;
uniform int ElarisGeometryCapture;
uniform int ElarisGeometryHistoryValid;
uniform vec2 ElarisGeometryJitter;
uniform vec2 ElarisGeometryPreviousJitter;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 lightLevel;
in vec3 viewPosition;
in vec3 worldPosition;
in vec4 clipPosition;
in vec4 previousClipPosition;

layout(location = 0) out vec4 fragColor;
layout(location = 3) out vec4 ElarisSkyComponent;

void main() {
    vec4 albedo = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#ifdef ELARIS_ALPHA_CUTOUT
    if (albedo.a < 0.1) {
        discard;
    }
#endif
    if (ElarisEntityShadowCasterPass != 0) {
        // Drawn into a shadow map: only the depth counts.
        fragColor = albedo;
        ElarisSkyComponent = vec4(0.0);
        return;
    }
    vec3 n = elarisFlatNormal(worldPosition);
    vec3 viewNormal = elarisFlatNormal(viewPosition);
    float sky = elarisBrightness(lightLevel.y);
    vec3 toLight = vec3(0.0, 1.0, 0.0);
    vec3 ambient = vec3(0.55 + 0.45 * (n.y * 0.5 + 0.5)) * sky;
    vec3 direct = vec3(0.0);
    vec3 block = ELARIS_BLOCK_TINT * elarisBrightness(lightLevel.x);
    float visibility = 1.0;
    // The light of a shadow capture pass, where the receivers are off: the sky component.
    vec3 captured = ambient + block;
    if (ElarisSkyLightEnabled != 0) {
        toLight = ElarisLightDirection;
        ambient = mix(ElarisGroundAmbientColor, ElarisSkyAmbientColor, n.y * 0.5 + 0.5) * ElarisAmbientStrength * sky;
        direct = ElarisDirectColor * ElarisDirectStrength * sky;
        block = elarisLightmap(ElarisBlockOnlyLightSampler, lightLevel);
    }
    float ndl = max(dot(n, toLight), 0.0);
    if (ElarisSkyShadowEnabled != 0) {
        visibility = elarisCascades(ElarisShadowMap0, ElarisShadowMap1, ElarisLightFromView0, ElarisLightFromView1, viewPosition,
                viewNormal, -viewPosition.z, ndl, ElarisCascadeData, ElarisBiasData, ElarisFilterSamples);
    }
    if (ElarisEntityShadowEnabled != 0) {
        visibility *= elarisEntityShadow(ElarisEntityShadowMap, ElarisEntityLightFromView, viewPosition, viewNormal,
                length(worldPosition), ndl, ElarisEntityShadowData, ElarisFilterSamples);
    }
    if (ElarisNeoGpuVanillaEnabled != 0) {
        if (ElarisNeoGpuFastShadowsEnabled != 0) {
            float lit = elarisFaceVolumes(ElarisNeoGpuFastLightPX, ElarisNeoGpuFastLightNX, ElarisNeoGpuFastLightPY,
                    ElarisNeoGpuFastLightNY, ElarisNeoGpuFastLightPZ, ElarisNeoGpuFastLightNZ, worldPosition, n,
                    ElarisNeoGpuVanillaMin, ElarisNeoGpuVanillaSize);
            if (lit >= 0.0) visibility *= clamp(lit / max(ndl, 0.05), 0.0, 1.0);
        } else {
            visibility *= elarisVolumeShadow(ElarisNeoGpuVanillaVolume, worldPosition, n, toLight, ElarisNeoGpuVanillaMin,
                    ElarisNeoGpuVanillaSize, ElarisNeoGpuVanillaFineScale);
        }
    }
    block *= 1.0 - ElarisVanillaBlockLightInSunShadows * (1.0 - visibility);
    if (ElarisLocalShadowEnabled != 0) {
        vec3 local;
        float occlusion;
        if (ElarisLocalBakedHardEnabled != 0) {
            float baked = elarisFaceVolumes(ElarisLocalBakedHardPX, ElarisLocalBakedHardNX, ElarisLocalBakedHardPY,
                    ElarisLocalBakedHardNY, ElarisLocalBakedHardPZ, ElarisLocalBakedHardNZ, worldPosition, n,
                    ElarisLocalBakedHardMin, ElarisLocalBakedHardSize);
            local = ELARIS_BLOCK_TINT * max(baked, 0.0);
            // Unlit by the baked lights counts as shadowed from them, in proportion.
            occlusion = baked < 0.0 ? 0.0 : 1.0 - clamp(baked * 4.0, 0.0, 1.0);
        } else {
            vec4 lights = elarisLocalLights(ElarisLocalShadowAtlas, ElarisLocalLightGrid, ElarisLocalLights, ElarisLocalAtlasRect,
                    ElarisLocalLightCount, worldPosition, n, ElarisLocalSoftShadows != 0, ElarisLocalShadowMode == 1);
            local = lights.rgb;
            occlusion = lights.a;
        }
        block = ElarisLocalReplaceBlockLight != 0 ? block + local : block * (1.0 - ElarisLocalSpreadOcclusion * occlusion);
    }
    block += elarisTestLights(ElarisBlockLights, ElarisBlockLightCount, worldPosition, n);
    fragColor = elarisSkyComponent(albedo.rgb * (ambient + direct * ndl * visibility + block), worldPosition, FogColor,
            vec2(FogStart, FogEnd), FogShape);
    fragColor.a = albedo.a;
    if (ElarisGeometryCapture != 0) {
        ElarisSkyComponent = elarisMotion(clipPosition, previousClipPosition, ElarisGeometryJitter,
                ElarisGeometryPreviousJitter, ElarisGeometryHistoryValid != 0, 2.0);
    } else if (ElarisSkyCaptureEnabled != 0) {
        ElarisSkyComponent = elarisSkyComponent(albedo.rgb * captured, worldPosition, ElarisSkyFogColor, ElarisSkyFogRange,
                ElarisSkyFogShape);
    } else {
        ElarisSkyComponent = vec4(0.0);
    }
}
