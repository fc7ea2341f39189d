#version 330 core
// Temporal SMAA resolve: averages the current SMAA sample with up to three earlier ones
// (each rendered with its own sub-pixel jitter), reprojected by camera motion. A history sample
// counts only when its slot is in HistoryMask, it lands on screen, one of the 3x3 texels around
// it holds the expected surface (or sky for sky), and neither it nor the current pixel is
// reactive (alpha, from the blend pass). History colour is clamped to the current 3x3
// neighbourhood. Writes the current depth, so the scene's depth is unchanged.

uniform sampler2D CurrentColor;
uniform sampler2D CurrentDepth;
uniform sampler2D HistoryColor0;
uniform sampler2D HistoryColor1;
uniform sampler2D HistoryColor2;
uniform sampler2D HistoryDepth0;
uniform sampler2D HistoryDepth1;
uniform sampler2D HistoryDepth2;

uniform vec2 Jitter; // this frame's jitter, in UV units
uniform vec2 NativeTexelSize;
uniform mat4 ToHistory0; // current clip space (jittered) to the sample's clip space, with camera motion
uniform mat4 ToHistory1;
uniform mat4 ToHistory2;
uniform mat4 ToHistorySky0; // the same without camera translation, for sky
uniform mat4 ToHistorySky1;
uniform mat4 ToHistorySky2;
uniform mat4 InverseHistoryProjection0; // inverse of the sample's jittered projection
uniform mat4 InverseHistoryProjection1;
uniform mat4 InverseHistoryProjection2;
uniform int HistoryMask;

in vec2 texCoord;

out vec4 fragColor;

float viewDistance(mat4 inverseProjection, float ndcDepth) {
    vec4 view = inverseProjection * vec4(0.0, 0.0, ndcDepth, 1.0);
    return -view.z / view.w;
}

// The history colour for this pixel and its weight (0 when rejected).
vec3 historySample(sampler2D color, sampler2D depth, mat4 toHistory, mat4 toHistorySky,
                   mat4 inverseProjection, bool valid, vec3 ndc, bool sky, vec3 low, vec3 high,
                   float reactive, out float weight) {
    weight = 0.0;
    if (!valid) return vec3(0.0);
    vec4 clip = (sky ? toHistorySky : toHistory) * vec4(ndc, 1.0);
    if (clip.w <= 0.0) return vec3(0.0);
    vec3 historyNdc = clip.xyz / clip.w;
    // The reprojection maps jittered image to jittered image; shifting by the jitter difference
    // reads the sample at this pixel instead, so each sample adds its own sub-pixel position.
    // The sample's jitter is the off-centre term of its projection (unjittered projections are
    // symmetric): x_ndc shift 2j gives inverse[3][0] / inverse[0][0] = -2j.
    vec2 historyJitter = -0.5 * vec2(inverseProjection[3][0] / inverseProjection[0][0],
                                     inverseProjection[3][1] / inverseProjection[1][1]);
    vec2 uv = historyNdc.xy * 0.5 + 0.5 + (Jitter - historyJitter);
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) return vec3(0.0);

    // The jitter moves silhouettes by up to a pixel between samples, so the 3x3 texels around
    // the sample position are searched for the expected surface.
    ivec2 size = textureSize(depth, 0);
    ivec2 center = ivec2(uv * vec2(size));
    float expected = viewDistance(inverseProjection, historyNdc.z);
    bool found = false;
    for (int i = 0; i < 9; i++) {
        ivec2 texel = clamp(center + ivec2(i % 3 - 1, i / 3 - 1), ivec2(0), size - 1);
        float stored = texelFetch(depth, texel, 0).r;
        if (sky) {
            found = found || stored >= 1.0;
        } else if (stored < 1.0) {
            float distance = viewDistance(inverseProjection, stored * 2.0 - 1.0);
            found = found || abs(distance - expected) <= 0.03 * expected + 0.02;
        }
    }
    if (!found) return vec3(0.0);
    vec4 history = textureLod(color, uv, 0.0);
    weight = 1.0 - max(reactive, history.a);
    return clamp(history.rgb, low, high);
}

void main() {
    vec4 current = textureLod(CurrentColor, texCoord, 0.0);
    float depth = textureLod(CurrentDepth, texCoord, 0.0).r;
    gl_FragDepth = depth;

    vec3 low = current.rgb;
    vec3 high = current.rgb;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec3 neighbour = textureLod(CurrentColor, texCoord + vec2(x, y) * NativeTexelSize, 0.0).rgb;
            low = min(low, neighbour);
            high = max(high, neighbour);
        }
    }

    bool sky = depth >= 1.0;
    vec3 ndc = vec3(texCoord, depth) * 2.0 - 1.0;
    float reactive = current.a;
    vec3 sum = current.rgb;
    float total = 1.0;
    float weight;
    vec3 history = historySample(HistoryColor0, HistoryDepth0, ToHistory0, ToHistorySky0,
        InverseHistoryProjection0, (HistoryMask & 1) != 0, ndc, sky, low, high, reactive, weight);
    sum += weight * history;
    total += weight;
    history = historySample(HistoryColor1, HistoryDepth1, ToHistory1, ToHistorySky1,
        InverseHistoryProjection1, (HistoryMask & 2) != 0, ndc, sky, low, high, reactive, weight);
    sum += weight * history;
    total += weight;
    history = historySample(HistoryColor2, HistoryDepth2, ToHistory2, ToHistorySky2,
        InverseHistoryProjection2, (HistoryMask & 4) != 0, ndc, sky, low, high, reactive, weight);
    sum += weight * history;
    total += weight;
    fragColor = vec4(sum / total, 1.0);
}
