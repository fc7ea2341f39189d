#version 330 core
#extension GL_ARB_shading_language_420pack : require
// Embeddium's terrain fragment shader with the Elaris lighting. Without ELARIS it is the plain
// program (the atlas texel tinted by the vertex colour) the fallback compiles. The Elaris
// permutation's defines (EmbeddiumChunkShaderPermutationMixin) declare exactly the uniforms
// EmbeddiumChunkShaderInterfaceMixin binds for the pass: ELARIS the quality sun and sky (all),
// the PBR materials and foliage (outside water); then ELARIS_WATER, ELARIS_SKY_INLINE or
// ELARIS_RECEIVER with ELARIS_SKY_ONLY, ELARIS_ENTITY_SHADOWS, ELARIS_NEO_GPU and ELARIS_LOCAL.
// Every Elaris program also takes the block light test's lights, writes the surface normal and
// reflection (MaterialSurfaceBuffer) and, at location 3, the sky component or the motion. The
// samplers of other types than 2D start on units of their own (binding), so that none shares unit
// 0 with the atlas before the mixin gives it its unit.

uniform sampler2D u_BlockTex;

in vec4 v_Color;
in vec2 v_TexCoord;
in float v_FragDistance;

uniform vec4 u_FogColor;
uniform float u_FogStart;
uniform float u_FogEnd;

// Sodium's fog: the colour turns to the fog's between its start and end.
vec4 sodiumFog(vec4 color) {
    return vec4(mix(color.rgb, u_FogColor.rgb, smoothstep(u_FogStart, u_FogEnd, v_FragDistance) * u_FogColor.a), color.a);
}

layout(location = 0) out vec4 fragColor;

#ifdef ELARIS
#import <elaris:include/lighting.glsl>

in vec2 v_Light;
in vec3 v_Position;
in vec3 v_View;
in vec4 v_Clip;
in vec4 v_PreviousClip;
in float v_Foliage;

layout(location = 1) out vec4 ElarisSurfaceNormal;
layout(location = 2) out vec4 ElarisSurfaceReflection;
layout(location = 3) out vec4 ElarisSkyComponent;

uniform mat4 u_ModelViewMatrix;
uniform mat4 u_ProjectionMatrix;

uniform vec3 u_QualitySunDirection;
uniform vec3 u_QualitySunColor;
uniform vec3 u_QualitySkyColor;
uniform vec3 u_QualityGroundColor;
// (direct strength, day from 0 to 1, coloured block light 1 or 0)
uniform vec3 u_QualityParameters;

uniform int u_ElarisBlockLightCount;
uniform vec4 u_ElarisBlockLights[16];

uniform int ElarisSkyCaptureEnabled;
uniform vec4 ElarisSkyFogColor;
uniform vec2 ElarisSkyFogRange;
uniform int ElarisSkyFogShape;
uniform int ElarisGeometryCapture;
uniform int ElarisGeometryHistoryValid;
uniform vec2 ElarisGeometryJitter;
uniform vec2 ElarisGeometryPreviousJitter;
uniform vec3 ElarisGeometryCameraDelta;

#ifndef ELARIS_WATER
uniform sampler2D u_ElarisPbrNormal;
uniform sampler2D u_ElarisPbrSpecular;
// (normal strength, rain, enabled, direct strength)
uniform vec4 u_ElarisPbrSettings;
uniform vec3 u_ElarisPbrLightDirection;
uniform vec3 u_ElarisPbrDirectColor;
uniform vec3 u_ElarisPbrSkyColor;
uniform vec3 u_ElarisPbrGroundColor;
uniform vec3 u_ElarisFoliageCamera;
// (enabled, intensity, share that follows the sun, 0)
uniform vec4 u_ElarisFoliageBacklightData;
uniform vec3 u_ElarisFoliageSunDir;
uniform vec3 u_ElarisFoliageSunColor;
#endif

#if defined(ELARIS_SKY_INLINE) || defined(ELARIS_RECEIVER)
uniform sampler2D u_ElarisShadowMap0;
uniform sampler2D u_ElarisShadowMap1;
uniform int u_ElarisSkyShadowEnabled;
uniform int u_ElarisSkyLightEnabled;
uniform int u_ElarisFilterSamples;
uniform vec4 u_ElarisCascadeData;
uniform vec4 u_ElarisBiasData;
#endif

#ifdef ELARIS_SKY_INLINE
uniform int u_ElarisNeoSkyInlineActive;
uniform sampler2D u_ElarisCelestialLut;
uniform sampler2D u_ElarisEntityShadowMap;
uniform int u_ElarisEntityShadowEnabled;
uniform vec4 u_ElarisEntityShadowData;
uniform mat4 u_ElarisLightFromWorldRelative0;
uniform mat4 u_ElarisLightFromWorldRelative1;
uniform mat4 u_ElarisEntityLightFromWorldRelative;
#endif

#ifdef ELARIS_RECEIVER
uniform int u_ElarisShadowPass;
uniform mat4 u_ElarisLightFromView0;
uniform mat4 u_ElarisLightFromView1;
#ifdef ELARIS_SKY_ONLY
uniform sampler2D u_ElarisCelestialLut;
#else
uniform sampler2D u_ElarisBlockOnlyLightTex;
uniform vec3 u_ElarisLightDirection;
uniform float u_ElarisDirectStrength;
uniform float u_ElarisAmbientStrength;
uniform float u_ElarisVanillaBlockLightInSunShadows;
uniform vec3 u_ElarisDirectColor;
uniform vec3 u_ElarisSkyAmbientColor;
uniform vec3 u_ElarisGroundAmbientColor;
#endif
#ifdef ELARIS_ENTITY_SHADOWS
uniform sampler2D u_ElarisEntityShadowMap;
uniform int u_ElarisEntityShadowEnabled;
uniform vec4 u_ElarisEntityShadowData;
uniform mat4 u_ElarisEntityLightFromView;
#endif
#ifdef ELARIS_NEO_GPU
uniform sampler2D u_ElarisNeoGpuVanillaVolume;
uniform int u_ElarisNeoGpuFastShadowsEnabled;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightPX;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightNX;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightPY;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightNY;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightPZ;
layout(binding = 10) uniform sampler3D u_ElarisNeoGpuFastLightNZ;
uniform int u_ElarisNeoGpuVanillaEnabled;
uniform int u_ElarisNeoGpuVanillaFineScale;
uniform vec3 u_ElarisNeoGpuVanillaMin;
uniform vec3 u_ElarisNeoGpuVanillaSize;
uniform int u_ElarisNeoGpuDepthPrepass;
#endif
#ifdef ELARIS_LOCAL
uniform sampler2D u_ElarisLocalShadowAtlas;
uniform sampler2D u_ElarisLocalLightGrid;
uniform int u_ElarisLocalSoftShadows;
uniform int u_ElarisLocalShadowMode;
uniform int u_ElarisLocalShadowEnabled;
uniform int u_ElarisLocalReplaceBlockLight;
uniform float u_ElarisLocalSpreadOcclusion;
uniform int u_ElarisLocalLightCount;
uniform vec4 u_ElarisLocalLights[8];
uniform vec4 u_ElarisLocalAtlasRect[8];
uniform int u_ElarisLocalBakedHardEnabled;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardPX;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardNX;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardPY;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardNY;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardPZ;
layout(binding = 10) uniform sampler3D u_ElarisLocalBakedHardNZ;
uniform vec3 u_ElarisLocalBakedHardMin;
uniform vec3 u_ElarisLocalBakedHardSize;
#endif
#endif

// The light on the surface: what the sky and the blocks give it, without and with sun shadows.
struct ElarisLight {
    vec3 ambient;
    vec3 direct;
    vec3 block;
    vec3 toLight;
    float visibility;
    // The light of a shadow capture pass, where the receivers are off: the sky component.
    vec3 captured;
};

// The light at the surface moved by shift (world axes), as its shadows see it there.
ElarisLight elarisLight(vec3 n, vec3 shift) {
    vec3 position = v_Position + shift;
    vec3 view = v_View + mat3(u_ModelViewMatrix) * shift;
    vec2 level = clamp(v_Light, 0.0, 15.0);
    float sky = elarisBrightness(level.y);
    ElarisLight light;
    light.toLight = u_QualitySunDirection;
    light.ambient = mix(u_QualityGroundColor, u_QualitySkyColor, n.y * 0.5 + 0.5) * (0.25 + 0.75 * u_QualityParameters.y) * sky;
    light.direct = u_QualitySunColor * u_QualityParameters.x * sky;
    light.block = (u_QualityParameters.z > 0.5 ? ELARIS_BLOCK_TINT : vec3(1.0)) * elarisBrightness(level.x);
    light.visibility = 1.0;
    light.captured = light.ambient + light.direct * max(dot(n, light.toLight), 0.0) + light.block;
#ifdef ELARIS_SKY_INLINE
    if (u_ElarisNeoSkyInlineActive != 0) {
        float ndl = max(dot(n, light.toLight), 0.0);
        if (u_ElarisSkyLightEnabled != 0) {
            // The celestial light: block light and the sky's ambient in one lightmap.
            light.ambient = elarisLightmap(u_ElarisCelestialLut, level);
            light.block = vec3(0.0);
        }
        if (u_ElarisSkyShadowEnabled != 0) {
            light.visibility = elarisCascades(u_ElarisShadowMap0, u_ElarisShadowMap1, u_ElarisLightFromWorldRelative0,
                    u_ElarisLightFromWorldRelative1, position, n, -view.z, ndl, u_ElarisCascadeData, u_ElarisBiasData,
                    u_ElarisFilterSamples);
        }
        if (u_ElarisEntityShadowEnabled != 0) {
            light.visibility *= elarisEntityShadow(u_ElarisEntityShadowMap, u_ElarisEntityLightFromWorldRelative, position, n,
                    length(position), ndl, u_ElarisEntityShadowData, u_ElarisFilterSamples);
        }
    }
#endif
#ifdef ELARIS_RECEIVER
    vec3 viewNormal = mat3(u_ModelViewMatrix) * n;
#ifdef ELARIS_SKY_ONLY
    if (u_ElarisSkyLightEnabled != 0) {
        light.ambient = elarisLightmap(u_ElarisCelestialLut, level);
        light.block = vec3(0.0);
    }
#else
    if (u_ElarisSkyLightEnabled != 0) {
        light.toLight = u_ElarisLightDirection;
        light.ambient = mix(u_ElarisGroundAmbientColor, u_ElarisSkyAmbientColor, n.y * 0.5 + 0.5) * u_ElarisAmbientStrength * sky;
        light.direct = u_ElarisDirectColor * u_ElarisDirectStrength * sky;
        light.block = elarisLightmap(u_ElarisBlockOnlyLightTex, level);
    }
#endif
    float ndl = max(dot(n, light.toLight), 0.0);
    if (u_ElarisSkyShadowEnabled != 0) {
        light.visibility = elarisCascades(u_ElarisShadowMap0, u_ElarisShadowMap1, u_ElarisLightFromView0, u_ElarisLightFromView1,
                view, viewNormal, -view.z, ndl, u_ElarisCascadeData, u_ElarisBiasData, u_ElarisFilterSamples);
    }
#ifdef ELARIS_ENTITY_SHADOWS
    if (u_ElarisEntityShadowEnabled != 0) {
        light.visibility *= elarisEntityShadow(u_ElarisEntityShadowMap, u_ElarisEntityLightFromView, view, viewNormal,
                length(position), ndl, u_ElarisEntityShadowData, u_ElarisFilterSamples);
    }
#endif
#ifdef ELARIS_NEO_GPU
    if (u_ElarisNeoGpuVanillaEnabled != 0) {
        if (u_ElarisNeoGpuFastShadowsEnabled != 0) {
            // The fast faces hold the sunlight a face receives, its angle included.
            float lit = elarisFaceVolumes(u_ElarisNeoGpuFastLightPX, u_ElarisNeoGpuFastLightNX, u_ElarisNeoGpuFastLightPY,
                    u_ElarisNeoGpuFastLightNY, u_ElarisNeoGpuFastLightPZ, u_ElarisNeoGpuFastLightNZ, position, n,
                    u_ElarisNeoGpuVanillaMin, u_ElarisNeoGpuVanillaSize);
            if (lit >= 0.0) light.visibility *= clamp(lit / max(ndl, 0.05), 0.0, 1.0);
        } else {
            light.visibility *= elarisVolumeShadow(u_ElarisNeoGpuVanillaVolume, position, n, u_QualitySunDirection,
                    u_ElarisNeoGpuVanillaMin, u_ElarisNeoGpuVanillaSize, u_ElarisNeoGpuVanillaFineScale);
        }
    }
#endif
#ifndef ELARIS_SKY_ONLY
    // Where the sun is shadowed, the game's block light loses the share the setting does not keep
    // (none under the moon).
    light.block *= 1.0 - u_ElarisVanillaBlockLightInSunShadows * (1.0 - light.visibility);
#endif
#ifdef ELARIS_LOCAL
    if (u_ElarisLocalShadowEnabled != 0) {
        vec3 local;
        float occlusion;
        if (u_ElarisLocalBakedHardEnabled != 0) {
            float baked = elarisFaceVolumes(u_ElarisLocalBakedHardPX, u_ElarisLocalBakedHardNX, u_ElarisLocalBakedHardPY,
                    u_ElarisLocalBakedHardNY, u_ElarisLocalBakedHardPZ, u_ElarisLocalBakedHardNZ, position, n,
                    u_ElarisLocalBakedHardMin, u_ElarisLocalBakedHardSize);
            local = ELARIS_BLOCK_TINT * max(baked, 0.0);
            // Unlit by the baked lights counts as shadowed from them, in proportion.
            occlusion = baked < 0.0 ? 0.0 : 1.0 - clamp(baked * 4.0, 0.0, 1.0);
        } else {
            vec4 lights = elarisLocalLights(u_ElarisLocalShadowAtlas, u_ElarisLocalLightGrid, u_ElarisLocalLights,
                    u_ElarisLocalAtlasRect, u_ElarisLocalLightCount, position, n, u_ElarisLocalSoftShadows != 0,
                    u_ElarisLocalShadowMode == 1);
            local = lights.rgb;
            occlusion = lights.a;
        }
        // The local lights stand in for their sources' light, which the game's light engine then leaves
        // out, or darken the game's block light where they are shadowed.
        light.block = u_ElarisLocalReplaceBlockLight != 0 ? light.block + local
                : light.block * (1.0 - u_ElarisLocalSpreadOcclusion * occlusion);
    }
#endif
#endif
    light.block += elarisTestLights(u_ElarisBlockLights, u_ElarisBlockLightCount, position, n);
    return light;
}

#ifdef ELARIS_WATER
#import <elaris:include/terrain_water.glsl>
#endif

#ifndef ELARIS_WATER
// The material's specular light from the sun (PBR): smoothness, reflectance and porosity as
// LabPBR packs them, darkened and smoothed by rain on porous surfaces.
vec3 elarisSpecular(vec3 n, vec4 material, vec3 albedo, float visibility) {
    float wet = u_ElarisPbrSettings.y * material.b;
    float smoothness = mix(material.r, 1.0, wet * 0.6);
    float roughness = max((1.0 - smoothness) * (1.0 - smoothness), 0.02);
    vec3 f0 = material.g >= 0.9 ? albedo : vec3(material.g);
    vec3 toEye = normalize(-v_Position);
    vec3 halfway = normalize(toEye + u_ElarisPbrLightDirection);
    float ndh = max(dot(n, halfway), 0.0);
    float ndl = max(dot(n, u_ElarisPbrLightDirection), 0.0);
    float a2 = roughness * roughness;
    float d = a2 / (3.14159265 * pow(ndh * ndh * (a2 - 1.0) + 1.0, 2.0));
    vec3 fresnel = f0 + (1.0 - f0) * pow(1.0 - max(dot(toEye, halfway), 0.0), 5.0);
    vec3 sky = mix(u_ElarisPbrGroundColor, u_ElarisPbrSkyColor, reflect(-toEye, n).y * 0.5 + 0.5);
    return (u_ElarisPbrDirectColor * u_ElarisPbrSettings.w * d * ndl * visibility * 0.25 + sky * smoothness * 0.15) * fresnel;
}
#endif
#endif

void main() {
    vec4 albedo = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef USE_FRAGMENT_DISCARD
    if (albedo.a < 0.5) {
        discard;
    }
#endif
#ifndef ELARIS
    fragColor = sodiumFog(albedo);
#else
    vec3 n = elarisFlatNormal(v_Position);
    ElarisSurfaceNormal = vec4(n, 1.0);
    ElarisSurfaceReflection = vec4(0.0);
    bool caster = false;
#ifdef ELARIS_RECEIVER
    caster = u_ElarisShadowPass != 0;
#ifdef ELARIS_NEO_GPU
    caster = caster || u_ElarisNeoGpuDepthPrepass != 0;
#endif
#endif
#ifdef ELARIS_WATER
    vec4 color = elarisWater(albedo, n, elarisLight(n, vec3(0.0)));
    vec3 shadowless = color.rgb;
#else
    vec3 surface = n;
    vec4 material = vec4(0.0);
    if (u_ElarisPbrSettings.z > 0.5 && !caster) {
        // The material maps cover the block atlas as the atlas does.
        vec4 normalMap = texture(u_ElarisPbrNormal, v_TexCoord);
        vec3 dp1 = dFdx(v_Position), dp2 = dFdy(v_Position);
        vec2 duv1 = dFdx(v_TexCoord), duv2 = dFdy(v_TexCoord);
        vec3 tangent = cross(dp2, n) * duv1.x + cross(n, dp1) * duv2.x;
        vec3 bitangent = cross(dp2, n) * duv1.y + cross(n, dp1) * duv2.y;
        float scale = inversesqrt(max(max(dot(tangent, tangent), dot(bitangent, bitangent)), 1.0e-12));
        vec2 xy = (normalMap.rg * 2.0 - 1.0) * u_ElarisPbrSettings.x;
        vec3 mapped = vec3(xy, sqrt(max(1.0 - dot(xy, xy), 0.0)));
        surface = normalize(mat3(tangent * scale, bitangent * scale, n) * mapped);
        material = texture(u_ElarisPbrSpecular, v_TexCoord);
        ElarisSurfaceNormal = vec4(surface, 1.0);
        ElarisSurfaceReflection = material;
        // Porous surfaces darken when wet.
        albedo.rgb *= 1.0 - 0.4 * u_ElarisPbrSettings.y * material.b;
    }
    ElarisLight light = elarisLight(surface, vec3(0.0));
    float ndl = max(dot(surface, light.toLight), 0.0);
    vec3 lit = light.ambient + light.direct * ndl * light.visibility + light.block;
    vec3 shadowless = albedo.rgb * light.captured;
    vec4 color = vec4(albedo.rgb * lit, albedo.a);
    if (u_ElarisPbrSettings.z > 0.5 && !caster) {
        vec3 specular = elarisSpecular(surface, material, albedo.rgb, light.visibility);
        color.rgb += specular;
        shadowless += specular;
    }
    if (u_ElarisFoliageBacklightData.x > 0.5 && v_Foliage > 0.0) {
        // Light through thin leaves from behind, thicker here and there along the world.
        float thickness = 0.75 + 0.25 * sin(dot(v_Position + u_ElarisFoliageCamera, vec3(1.7, 2.3, 1.3)));
        float behind = pow(max(dot(normalize(v_Position), u_ElarisFoliageSunDir), 0.0), 4.0);
        vec3 through = u_ElarisFoliageSunColor * albedo.rgb * u_ElarisFoliageBacklightData.y
                * mix(1.0, behind, u_ElarisFoliageBacklightData.z) * max(-dot(n, u_ElarisFoliageSunDir), 0.0) / thickness;
        // What it lets through is the sunlight its other side, a block across, receives.
        color.rgb += through * elarisLight(-n, -n).visibility;
        shadowless += through;
    }
    if (caster) color = albedo;
#endif
    fragColor = caster ? color : sodiumFog(color);
    if (ElarisGeometryCapture != 0) {
        // A jump of the camera beyond a chunk leaves no history to move from.
        bool history = ElarisGeometryHistoryValid != 0 && length(ElarisGeometryCameraDelta) < 16.0;
        ElarisSkyComponent = elarisMotion(v_Clip, v_PreviousClip, ElarisGeometryJitter, ElarisGeometryPreviousJitter,
                history, 1.0);
    } else if (ElarisSkyCaptureEnabled != 0) {
        ElarisSkyComponent = elarisSkyComponent(shadowless, v_Position, ElarisSkyFogColor, ElarisSkyFogRange, ElarisSkyFogShape);
    } else {
        ElarisSkyComponent = vec4(0.0);
    }
#endif
}
