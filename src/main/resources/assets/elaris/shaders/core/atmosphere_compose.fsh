#version 330 core
// Composites the partial-resolution atmosphere effects onto the scene (rgb added, alpha hiding
// the scene). With EffectFilter 1 the upsample is depth-aware: of the four effect texels around
// a pixel, those whose depth (the scene depth at the texel's centre, where the effect was
// computed) is close to the pixel's own depth count most, so fog does not bleed across edges.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D EffectsSampler;
uniform sampler2D EffectDepthSampler;
uniform vec2 EffectSize;
uniform vec2 EffectDepthUnpack;  // projection m22, m32
uniform int EffectFilter;

in vec2 texCoord;
out vec4 fragColor;

float linearDepth(float depth) {
    return abs(EffectDepthUnpack.y) / max(abs(depth * 2.0 - 1.0 + EffectDepthUnpack.x), 1e-6);
}

vec4 upsampleEffects() {
    if (EffectFilter != 1) return texture(EffectsSampler, texCoord);
    vec2 position = texCoord * EffectSize - 0.5;
    vec2 cell = floor(position);
    vec2 f = position - cell;
    float reference = linearDepth(texture(EffectDepthSampler, texCoord).r);
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    vec4 nearest = vec4(0.0);
    float nearestDifference = 1e30;
    for (int i = 0; i < 4; i++) {
        vec2 offset = vec2(float(i & 1), float(i >> 1));
        vec2 uv = (cell + offset + 0.5) / EffectSize;
        vec4 effect = texture(EffectsSampler, uv);
        float difference = abs(linearDepth(texture(EffectDepthSampler, uv).r) - reference) / max(reference, 1e-3);
        vec2 bilinear = mix(1.0 - f, f, offset);
        float weight = bilinear.x * bilinear.y * exp(-difference * 20.0);
        sum += effect * weight;
        weights += weight;
        if (difference < nearestDifference) {
            nearestDifference = difference;
            nearest = effect;
        }
    }
    // Where no neighbour is at the pixel's depth, the closest one in depth is used.
    return weights > 1e-6 ? sum / weights : nearest;
}

void main() {
    vec4 scene = texture(SceneSampler, texCoord);
    fragColor = vec4(elarisCompositeEffects(scene.rgb, upsampleEffects()), scene.a);
}
