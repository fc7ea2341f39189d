// Spatial filter and temporal denoise for GTAO. A (2 FilterRadius + 1)^2 bilateral blur weighs
// each AO texel by its distance and by how far its reconstructed position lies from the centre's;
// when HistoryValid, the result is blended with the reprojected history, which is dropped where
// its stored depth does not match (disocclusion) and clamped to the local AO range.
// Positions come from PositionDepthSampler: linear depths per AO texel (StoredDepthPositions = 1)
// or raw depth from the pyramid. GTAO_SINGLE_CHANNEL filters visibility only (R16F targets);
// otherwise visibility and the bent normal are filtered. Alpha carries the linear depth.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D AoSampler;
uniform sampler2D DepthSampler;
uniform sampler2D PositionDepthSampler;
uniform sampler2D HistorySampler;
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform mat4 ToPrevious;
uniform mat4 PreviousInverseProjection;
uniform vec2 SourceSize;
uniform vec2 AoSize;
uniform int FilterRadius;
uniform int StoredDepthPositions;
uniform vec2 PositionDepthTies;
uniform int HistoryValid;
uniform float HistoryWeight;

in vec2 texCoord;
out vec4 fragColor;

// Camera-relative world position of the point GTAO sampled for an AO texel.
vec3 aoPosition(ivec2 texel) {
    ivec2 source = seTexel((vec2(texel) + 0.5) / AoSize, SourceSize);
    vec2 uv = (vec2(source) + 0.5) / SourceSize;
    vec3 view = StoredDepthPositions != 0
            ? seViewAtLinear(InverseProjection, uv, texelFetch(PositionDepthSampler, texel, 0).r)
            : seViewPosition(InverseProjection, uv, texelFetch(PositionDepthSampler, source, 0).r);
    return (InverseView * vec4(view, 1.0)).xyz;
}

vec4 channels(vec4 value) {
#ifdef GTAO_SINGLE_CHANNEL
    return vec4(value.r, 0.0, 0.0, 0.0);
#else
    return value;
#endif
}

void main() {
    ivec2 texel = clamp(ivec2(gl_FragCoord.xy), ivec2(0), ivec2(AoSize) - 1);
    ivec2 lastTexel = ivec2(AoSize) - 1;
    ivec2 source = seTexel((vec2(texel) + 0.5) / AoSize, SourceSize);
    vec2 uv = (vec2(source) + 0.5) / SourceSize;
    float depth = texelFetch(DepthSampler, source, 0).r;
    float linear = seLinearDepth(InverseProjection, uv, depth);
    vec4 centre = channels(texelFetch(AoSampler, texel, 0));
    if (depth >= 1.0) {
        fragColor = vec4(centre.rgb, linear);
        return;
    }

    vec3 centrePosition = aoPosition(texel);
    float distanceToCamera = length(centrePosition - InverseView[3].xyz);
    // World size of one AO texel at this distance.
    float texelSpan = distanceToCamera * 2.0 * abs(InverseProjection[1][1]) / AoSize.y;
    int radius = clamp(FilterRadius, 0, 3);
    float sigma = max(float(radius), 1.0);
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    float low = centre.r, high = centre.r;
    for (int y = -radius; y <= radius; y++) {
        for (int x = -radius; x <= radius; x++) {
            vec2 offset = vec2(x, y);
            ivec2 neighbour = clamp(texel + ivec2(x, y), ivec2(0), lastTexel);
            vec4 value = channels(texelFetch(AoSampler, neighbour, 0));
            float gap = length(aoPosition(neighbour) - centrePosition);
            // Where AO is below full resolution on an axis, its texels stand for wider footprints,
            // so neighbours along that axis may lie further apart.
            float tolerance = 0.02 * distanceToCamera + texelSpan * length(offset) * (2.0 + 2.0 * dot(abs(offset), PositionDepthTies));
            float weight = exp(-dot(offset, offset) / (2.0 * sigma * sigma)) * exp(-gap / max(tolerance, 1.0e-4));
            sum += value * weight;
            weights += weight;
            if (max(abs(x), abs(y)) <= 1) {
                low = min(low, value.r);
                high = max(high, value.r);
            }
        }
    }
    vec4 filtered = sum / max(weights, 1.0e-6);

    // Reproject into the previous frame and keep history only on the same surface.
    vec4 clip = ToPrevious * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    float trust = 0.0;
    vec4 history = vec4(0.0);
    if (HistoryValid != 0 && clip.w > 0.0) {
        vec3 previous = clip.xyz / clip.w * 0.5 + 0.5;
        if (seInside(previous.xy)) {
            float expected = seLinearDepth(PreviousInverseProjection, previous.xy, previous.z);
            history = texelFetch(HistorySampler, seTexel(previous.xy, AoSize), 0);
            if (abs(history.a - expected) < 0.03 * expected + 0.05) {
                trust = clamp(HistoryWeight, 0.0, 1.0);
            }
        }
    }
    history = channels(history);
    history.r = clamp(history.r, low - 0.05, high + 0.05);
    vec4 result = mix(filtered, history, trust);
    fragColor = vec4(clamp(result.r, 0.0, 1.0), result.gb, linear);
}
