#version 330 core
// Frame generation, step 3: the in-between frame at Alpha (0 = older endpoint A, 1 = newer B).
// The forward flow (A to B) and the backward flow (B to A) each give one candidate: the flow at
// this pixel is found by a short fixed-point search, both endpoints are fetched along it, and a
// candidate whose two fetches agree in colour and depth is trusted. Where they disagree (a surface
// hidden in one endpoint), the candidate keeps the endpoint its flow was measured in. Writes depth.

uniform sampler2D ColorA;
uniform sampler2D ColorB;
uniform sampler2D DepthA;
uniform sampler2D DepthB;
uniform sampler2D FlowA;
uniform sampler2D FlowB;

uniform vec2 SourceTexelSize;
uniform vec2 FieldTexelSize;
uniform float Alpha;

in vec2 texCoord;

out vec4 fragColor;

struct Candidate {
    vec3 color;
    float depth;
    float error;
};

float luma(vec3 c) {
    return dot(max(c, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722));
}

float depthAt(sampler2D depthSampler, vec2 uv) {
    ivec2 sourceMax = ivec2(1.0 / SourceTexelSize + 0.5) - 1;
    return texelFetch(depthSampler, clamp(ivec2(floor(uv / SourceTexelSize)), ivec2(0), sourceMax), 0).r;
}

// 1 - depth is proportional to 1 / distance, so this is a relative distance difference.
float depthDifference(float a, float b) {
    float x = max(1.0 - a, 1.0e-7);
    float y = max(1.0 - b, 1.0e-7);
    return abs(x - y) / max(x, y);
}

float outside(vec2 uv) {
    return any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0))) ? 1.0 : 0.0;
}

// Flow is stored at quarter resolution; a half-texel clamp keeps fetches inside the field.
vec4 flowAt(sampler2D flow, vec2 uv) {
    return texture(flow, clamp(uv, FieldTexelSize * 0.5, 1.0 - FieldTexelSize * 0.5));
}

// fromA: the flow runs A to B and was measured in A; otherwise B to A measured in B. t is the
// fraction of the way from the flow's own endpoint to the other one.
Candidate candidate(sampler2D flow, float t, bool fromA) {
    vec4 f = flowAt(flow, texCoord);
    for (int i = 0; i < 3; i++) {
        f = flowAt(flow, texCoord - f.xy * t);
    }
    vec2 own = texCoord - f.xy * t;
    vec2 other = texCoord + f.xy * (1.0 - t);
    vec2 a = fromA ? own : other;
    vec2 b = fromA ? other : own;
    vec3 colorA = texture(ColorA, a).rgb;
    vec3 colorB = texture(ColorB, b).rgb;
    float depthA = depthAt(DepthA, a);
    float depthB = depthAt(DepthB, b);

    float colorError = abs(luma(colorA) - luma(colorB)) / (0.1 + max(luma(colorA), luma(colorB)));
    float depthError = (depthA >= 1.0 && depthB >= 1.0) ? 0.0 : depthDifference(depthA, depthB) * 10.0;
    float error = colorError + depthError + (1.0 - clamp(f.z, 0.0, 1.0)) * 0.25
            + (1.0 - f.w) + outside(a) + outside(b);

    Candidate result;
    if (error < 0.5) {
        result.color = mix(colorA, colorB, Alpha);
        result.depth = mix(depthA, depthB, Alpha);
    } else {
        result.color = fromA ? colorA : colorB;
        result.depth = fromA ? depthA : depthB;
    }
    // A one-sided candidate is worth less the further the frame is from its endpoint.
    result.error = error + (error < 0.5 ? 0.0 : t);
    return result;
}

void main() {
    Candidate forward = candidate(FlowA, Alpha, true);
    Candidate backward = candidate(FlowB, 1.0 - Alpha, false);
    float weightForward = 1.0 / (forward.error + 0.05);
    float weightBackward = 1.0 / (backward.error + 0.05);
    float share = weightBackward / (weightForward + weightBackward);
    vec3 color = mix(forward.color, backward.color, share);
    // Depth follows the better candidate rather than averaging two surfaces.
    float depth = share > 0.5 ? backward.depth : forward.depth;
    fragColor = vec4(color, 1.0);
    gl_FragDepth = depth;
}
