#version 330 core
// Composites GTAO and screen-space reflections onto the opaque scene. Both inputs may be below full
// resolution and are upsampled with depth-aware bilinear weights: their alpha holds linear depth
// where AoQuality > 0 / ReflectionHasDepth, otherwise each texel's depth is read from the pyramid.
// AO darkens the scene (with the GTAO multi-bounce fit above the minimum tier, and the bent normal
// against the captured normal when HasNormals); reflections are blended by Fresnel on reflecting
// surfaces. Inputs whose Use* flag is 0 are bound to the scene and never read.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform sampler2D AoSampler;
uniform sampler2D ReflectionSampler;
uniform sampler2D NormalSampler;
uniform sampler2D MaterialSampler;
uniform mat4 InverseProjection;
uniform mat4 ViewMatrix;
uniform vec2 AoSize;
uniform vec2 ReflectionSize;
uniform vec2 SourceSize;
uniform int AoQuality;
uniform int UseAo;
uniform int UseReflection;
uniform int HasNormals;
uniform int ReflectionHasDepth;

in vec2 texCoord;
out vec4 fragColor;

float texelDepth(vec4 value, bool alphaDepth, vec2 uv) {
    return alphaDepth ? value.a : seLinearDepth(InverseProjection, uv, texelFetch(DepthSampler, seTexel(uv, SourceSize), 0).r);
}

// Depth-aware bilinear upsampling of the AO texture.
vec4 upsampleAo(vec2 uv, float linear) {
    bool alphaDepth = AoQuality > 0;
    vec2 position = uv * AoSize - 0.5;
    vec2 base = floor(position);
    vec2 f = position - base;
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    for (int i = 0; i < 4; i++) {
        vec2 corner = vec2(i & 1, i >> 1);
        ivec2 texel = clamp(ivec2(base + corner), ivec2(0), ivec2(AoSize) - 1);
        vec4 value = texelFetch(AoSampler, texel, 0);
        float z = texelDepth(value, alphaDepth, (vec2(texel) + 0.5) / AoSize);
        vec2 bilinear = mix(1.0 - f, f, corner);
        float weight = bilinear.x * bilinear.y * (exp(-abs(z - linear) / (0.03 * linear + 0.02)) + 1.0e-4);
        sum += value * weight;
        weights += weight;
    }
    return sum / max(weights, 1.0e-8);
}

// As upsampleAo, but only texels of reflecting surfaces count; alpha returns their coverage.
vec4 upsampleReflection(vec2 uv, float linear) {
    bool alphaDepth = ReflectionHasDepth != 0;
    vec2 position = uv * ReflectionSize - 0.5;
    vec2 base = floor(position);
    vec2 f = position - base;
    vec3 sum = vec3(0.0);
    float weights = 0.0;
    float total = 0.0;
    for (int i = 0; i < 4; i++) {
        vec2 corner = vec2(i & 1, i >> 1);
        ivec2 texel = clamp(ivec2(base + corner), ivec2(0), ivec2(ReflectionSize) - 1);
        vec4 value = texelFetch(ReflectionSampler, texel, 0);
        vec2 bilinear = mix(1.0 - f, f, corner);
        float weight = bilinear.x * bilinear.y;
        total += weight;
        if (value.a > 0.0) {
            float z = texelDepth(value, alphaDepth, (vec2(texel) + 0.5) / ReflectionSize);
            weight *= exp(-abs(z - linear) / (0.03 * linear + 0.02));
            sum += value.rgb * weight;
            weights += weight;
        }
    }
    return vec4(sum / max(weights, 1.0e-8), clamp(weights / max(total, 1.0e-8) * 4.0, 0.0, 1.0));
}

// GTAO multi-bounce fit: lighter occlusion on bright surfaces.
vec3 multiBounce(float visibility, vec3 albedo) {
    vec3 a = 2.0404 * albedo - 0.3324;
    vec3 b = -4.7951 * albedo + 0.6417;
    vec3 c = 2.7552 * albedo + 0.6903;
    return max(vec3(visibility), ((visibility * a + b) * visibility + c) * visibility);
}

void main() {
    ivec2 pixel = seTexel(texCoord, SourceSize);
    vec2 uv = (vec2(pixel) + 0.5) / SourceSize;
    vec4 scene = texelFetch(SceneSampler, pixel, 0);
    float depth = texelFetch(DepthSampler, pixel, 0).r;
    if (depth >= 1.0) {
        fragColor = scene;
        return;
    }
    float linear = seLinearDepth(InverseProjection, uv, depth);
    vec4 normal = HasNormals != 0 ? texelFetch(NormalSampler, pixel, 0) : vec4(0.0);
    vec3 color = scene.rgb;
    vec3 occlusion = vec3(1.0);

    if (UseAo != 0) {
        vec4 ao = upsampleAo(uv, linear);
        float visibility = clamp(ao.r, 0.0, 1.0);
        if (AoQuality > 0) {
            if (normal.a > 0.5) {
                // Captured (normal-mapped) normals turned away from the open direction get darker.
                visibility *= mix(0.6, 1.0, clamp(dot(normalize(mat3(ViewMatrix) * normal.xyz), seOctDecode(ao.gb)), 0.0, 1.0));
            }
            occlusion = multiBounce(visibility, clamp(scene.rgb, 0.0, 1.0));
        } else {
            occlusion = vec3(visibility);
        }
        color *= occlusion;
    }

    if (UseReflection != 0 && normal.a > 0.5) {
        vec4 material = texelFetch(MaterialSampler, pixel, 0);
        float reflectivity = seReflectivity(normal, material);
        vec4 reflection = upsampleReflection(uv, linear);
        if (reflectivity > 0.0 && reflection.a > 0.0) {
            vec3 viewDir = normalize(-seViewPosition(InverseProjection, uv, depth));
            vec3 viewNormal = normalize(mat3(ViewMatrix) * normal.xyz);
            float facing = 1.0 - clamp(dot(viewNormal, viewDir), 0.0, 1.0);
            vec3 f0 = seF0(material, clamp(scene.rgb, 0.0, 1.0));
            vec3 fresnel = f0 + (1.0 - f0) * (facing * facing * facing * facing * facing);
            // Rougher surfaces keep less of the sharp reflection; occluded ones see less of it.
            vec3 weight = fresnel * (material.r * material.r) * reflectivity * reflection.a;
            color = mix(color, reflection.rgb * occlusion, clamp(weight, 0.0, 1.0));
        }
    }
    fragColor = vec4(color, scene.a);
}
