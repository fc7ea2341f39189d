#version 330 core
// Quarter-resolution residual motion for the TAAU resolve. Camera reprojection gives each block
// its previous position; a small block match of current against history luma then finds motion the
// camera does not explain (entities, animated textures). The field is laid out in unjittered uv, so
// it stays put while the jitter cycles. Output: xy = uv offset to add to the camera reprojection,
// z = confidence 0..1, w = the block's closest depth.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D CurrentColor;
uniform sampler2D CurrentDepth;
uniform sampler2D HistoryColor;
uniform sampler2D EffectsSampler;

uniform int CompositeEffects;
uniform vec2 SourceSize;
// Fraction of the viewport: the surface at unjittered uv is drawn at uv + Jitter in CurrentColor.
uniform vec2 Jitter;
uniform mat4 CurrentToPrevious;
uniform mat4 CurrentToPreviousSky;

in vec2 texCoord;

out vec4 fragColor;

float luma(vec3 c) {
    float l = dot(max(c, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722));
    return l / (1.0 + l);
}

float currentLuma(vec2 uv) {
    vec3 color = texture(CurrentColor, uv).rgb;
    if (CompositeEffects != 0) {
        color = elarisCompositeEffects(color, texture(EffectsSampler, uv));
    }
    return luma(color);
}

void main() {
    vec2 texel = 1.0 / SourceSize;
    ivec2 sourceMax = ivec2(SourceSize) - 1;

    vec2 jittered = texCoord + Jitter;
    // Closest depth of the 4x4 source block under this field texel, from four of its texels.
    ivec2 center = ivec2(floor(jittered * SourceSize));
    float closest = 1.0;
    for (int y = -1; y <= 1; y += 2) {
        for (int x = -1; x <= 1; x += 2) {
            closest = min(closest, texelFetch(CurrentDepth, clamp(center + ivec2(x, y), ivec2(0), sourceMax), 0).r);
        }
    }

    // The matrices take the jittered position to the unjittered previous frame.
    vec4 clip = (closest >= 1.0 ? CurrentToPreviousSky : CurrentToPrevious) * vec4(vec3(jittered, closest) * 2.0 - 1.0, 1.0);
    if (clip.w <= 1.0e-6) {
        fragColor = vec4(0.0, 0.0, 0.0, closest);
        return;
    }
    vec2 previous = clip.xy / clip.w * 0.5 + 0.5;
    // Current taps are taken around the jittered position, history taps around the previous one.
    vec2 shift = previous - jittered;

    // A cross of five taps two source texels apart, matched at nine candidate offsets.
    vec2 taps[5] = vec2[5](vec2(0.0), vec2(-2.0, 0.0), vec2(2.0, 0.0), vec2(0.0, -2.0), vec2(0.0, 2.0));
    float block[5];
    float blockMin = 1.0;
    float blockMax = 0.0;
    for (int i = 0; i < 5; i++) {
        block[i] = currentLuma(jittered + taps[i] * texel);
        blockMin = min(blockMin, block[i]);
        blockMax = max(blockMax, block[i]);
    }

    float zeroCost = 0.0;
    float bestCost = 1.0e9;
    vec2 best = vec2(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec2 candidate = vec2(x, y) * 2.0 * texel;
            float cost = 0.0;
            for (int i = 0; i < 5; i++) {
                vec2 uv = jittered + taps[i] * texel + shift + candidate;
                cost += abs(block[i] - luma(texture(HistoryColor, uv).rgb));
            }
            // A small bias keeps the camera motion unless another offset is clearly better.
            float biased = cost + 0.01 * float(abs(x) + abs(y));
            if (x == 0 && y == 0) zeroCost = cost;
            if (biased < bestCost) {
                bestCost = biased;
                best = candidate;
            }
        }
    }

    // Flat areas cannot be matched reliably, so their confidence falls with the block contrast.
    float contrast = clamp((blockMax - blockMin) * 8.0, 0.0, 1.0);
    float gain = clamp((zeroCost - bestCost) / max(zeroCost, 1.0e-4), 0.0, 1.0);
    float confidence = any(notEqual(best, vec2(0.0))) ? gain * contrast : 0.0;
    fragColor = vec4(best, confidence, closest);
}
