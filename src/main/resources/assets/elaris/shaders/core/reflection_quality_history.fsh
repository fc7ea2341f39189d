#version 330 core
// Temporal accumulation of the high-tier reflections. The current reflection is blended with the
// history reprojected through ToPrevious; history is kept only where its stored linear depth
// matches the reprojected depth and the previous surface metadata (normal, smoothness) matches the
// current one, and its colour is clamped to the current 3x3 neighbourhood.
// Outputs: location 0 = history (rgb reflection, a = linear depth, 0 off reflecting surfaces);
// location 1 = this frame's surface metadata when WriteMetadata (merged MRT), otherwise zero.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D CurrentSampler;
uniform sampler2D HistorySampler;
uniform sampler2D DepthSampler;
uniform sampler2D MetadataSampler;
uniform sampler2D NormalSampler;
uniform sampler2D MaterialSampler;
uniform mat4 ToPrevious;
uniform mat4 InverseProjection;
uniform mat4 PreviousInverseProjection;
uniform int WriteMetadata;
uniform float HistoryWeight;
uniform vec2 TargetSize;
uniform int HistoryValid;

in vec2 texCoord;
layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 metadataColor;

void main() {
    ivec2 texel = clamp(ivec2(gl_FragCoord.xy), ivec2(0), ivec2(TargetSize) - 1);
    vec2 uv = (vec2(texel) + 0.5) / TargetSize;
    vec2 sceneSize = vec2(textureSize(DepthSampler, 0));
    ivec2 source = seTexel(uv, sceneSize);
    vec4 metadata = seSurfaceMetadata(texelFetch(NormalSampler, source, 0), texelFetch(MaterialSampler, source, 0));
    metadataColor = WriteMetadata != 0 ? metadata : vec4(0.0);

    vec4 current = texelFetch(CurrentSampler, texel, 0);
    float depth = texelFetch(DepthSampler, source, 0).r;
    if (current.a <= 0.0 || depth >= 1.0) {
        fragColor = vec4(0.0);
        return;
    }
    float linear = seLinearDepth(InverseProjection, uv, depth);

    vec3 low = current.rgb, high = current.rgb;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec4 neighbour = texelFetch(CurrentSampler, clamp(texel + ivec2(x, y), ivec2(0), ivec2(TargetSize) - 1), 0);
            if (neighbour.a > 0.0) {
                low = min(low, neighbour.rgb);
                high = max(high, neighbour.rgb);
            }
        }
    }

    float trust = 0.0;
    vec3 history = current.rgb;
    vec4 clip = ToPrevious * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    if (HistoryValid != 0 && clip.w > 0.0) {
        vec3 previous = clip.xyz / clip.w * 0.5 + 0.5;
        if (seInside(previous.xy)) {
            ivec2 previousTexel = seTexel(previous.xy, TargetSize);
            vec4 stored = texelFetch(HistorySampler, previousTexel, 0);
            vec4 previousMetadata = texelFetch(MetadataSampler, previousTexel, 0);
            float expected = seLinearDepth(PreviousInverseProjection, previous.xy, previous.z);
            bool sameDepth = stored.a > 0.0 && abs(stored.a - expected) < 0.02 * expected + 0.05;
            float sameSurface = smoothstep(0.8, 0.95, dot(previousMetadata.xyz, metadata.xyz))
                    * (1.0 - smoothstep(0.05, 0.2, abs(previousMetadata.w - metadata.w)));
            trust = sameDepth ? clamp(HistoryWeight, 0.0, 1.0) * sameSurface : 0.0;
            history = clamp(stored.rgb, low, high);
        }
    }
    fragColor = vec4(mix(current.rgb, history, trust), linear);
}
