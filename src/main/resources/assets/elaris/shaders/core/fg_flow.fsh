#version 330 core
// Frame generation, step 2: a flow field from one endpoint to the other at quarter resolution.
// ReverseDirection 0 runs from the older endpoint A (PairSampler.xy) to the newer B (.zw), 1 the
// other way. Each texel is reprojected with its depth, then a small block match of luma around the
// reprojected spot corrects motion the camera does not explain. Output: xy = uv displacement from
// the source endpoint to the destination, z = confidence 0..1, w = 1 where the texel lands on
// screen in front of the camera.

uniform sampler2D PairSampler;

// 1 / field size.
uniform vec2 FieldTexelSize;
uniform int ReverseDirection;
// Source endpoint NDC to destination clip space; the sky one leaves the camera translation out.
uniform mat4 EndpointReprojectionMat;
uniform mat4 SkyReprojectionMat;

in vec2 texCoord;

out vec4 fragColor;

vec2 source(vec2 uv) {
    vec4 pair = texture(PairSampler, uv);
    return ReverseDirection == 0 ? pair.xy : pair.zw;
}

float destinationLuma(vec2 uv) {
    vec4 pair = texture(PairSampler, uv);
    return ReverseDirection == 0 ? pair.z : pair.x;
}

void main() {
    vec2 own = source(texCoord);
    float depth = own.y;
    vec4 clip = (depth >= 1.0 ? SkyReprojectionMat : EndpointReprojectionMat) * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    if (clip.w <= 1.0e-6) {
        fragColor = vec4(0.0);
        return;
    }
    vec2 camera = clip.xy / clip.w * 0.5 + 0.5 - texCoord;

    // A cross of five field texels, matched at 5x5 candidate offsets (up to two field texels, that
    // is eight source pixels, either way).
    vec2 taps[5] = vec2[5](vec2(0.0), vec2(-1.0, 0.0), vec2(1.0, 0.0), vec2(0.0, -1.0), vec2(0.0, 1.0));
    float block[5];
    float blockMin = 1.0e9;
    float blockMax = -1.0e9;
    for (int i = 0; i < 5; i++) {
        block[i] = source(texCoord + taps[i] * FieldTexelSize).x;
        blockMin = min(blockMin, block[i]);
        blockMax = max(blockMax, block[i]);
    }
    float zeroCost = 0.0;
    float bestCost = 1.0e9;
    vec2 best = vec2(0.0);
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            vec2 candidate = vec2(x, y) * FieldTexelSize;
            float cost = 0.0;
            for (int i = 0; i < 5; i++) {
                cost += abs(block[i] - destinationLuma(texCoord + camera + candidate + taps[i] * FieldTexelSize));
            }
            // Larger corrections must be clearly better than the camera motion.
            float biased = cost + 0.01 * length(vec2(x, y));
            if (x == 0 && y == 0) zeroCost = cost;
            if (biased < bestCost) {
                bestCost = biased;
                best = candidate;
            }
        }
    }
    float scale = max(blockMax, 1.0e-3);
    float contrast = clamp((blockMax - blockMin) / scale * 4.0, 0.0, 1.0);
    float gain = clamp((zeroCost - bestCost) / max(zeroCost, 1.0e-4), 0.0, 1.0);
    vec2 correction = best * gain * contrast;
    // Confidence: how well the chosen offset matches, relative to the block's brightness.
    float matched = clamp(1.0 - bestCost / (5.0 * scale * 0.5), 0.0, 1.0);
    vec2 flow = camera + correction;
    vec2 target = texCoord + flow;
    bool onScreen = all(greaterThanEqual(target, vec2(0.0))) && all(lessThanEqual(target, vec2(1.0)));
    fragColor = vec4(flow, matched, onScreen ? 1.0 : 0.0);
}
