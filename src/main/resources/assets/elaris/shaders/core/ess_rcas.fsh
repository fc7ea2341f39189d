#version 330 core
// Robust contrast-adaptive sharpening in the manner of RCAS. A five-tap cross gives the local
// min/max; the negative lobe is the largest one that cannot push the centre outside that range,
// scaled by EssSharpness, so the sharpening never clips or rings.

uniform sampler2D SceneSampler;

// 1 / destination size; the source has the same size.
uniform vec2 NativeTexelSize;
// 0 = off, 1 = the strongest lobe RCAS allows.
uniform float EssSharpness;

in vec2 texCoord;

out vec4 fragColor;

// The lobe limit keeps the filter from going unstable (1/4 - 1/16).
const float LOBE_LIMIT = 0.25 - 1.0 / 16.0;

void main() {
    vec4 centerSample = texture(SceneSampler, texCoord);
    vec3 e = clamp(centerSample.rgb, 0.0, 1.0);
    vec3 b = clamp(texture(SceneSampler, texCoord + vec2(0.0, NativeTexelSize.y)).rgb, 0.0, 1.0);
    vec3 d = clamp(texture(SceneSampler, texCoord - vec2(NativeTexelSize.x, 0.0)).rgb, 0.0, 1.0);
    vec3 f = clamp(texture(SceneSampler, texCoord + vec2(NativeTexelSize.x, 0.0)).rgb, 0.0, 1.0);
    vec3 h = clamp(texture(SceneSampler, texCoord - vec2(0.0, NativeTexelSize.y)).rgb, 0.0, 1.0);

    vec3 min4 = min(min(b, d), min(f, h));
    vec3 max4 = max(max(b, d), max(f, h));
    // Lobe that would take the result to 0, and lobe that would take it to 1.
    vec3 hitMin = min(min4, e) / max(4.0 * max4, vec3(1.0e-5));
    vec3 hitMax = (1.0 - max(max4, e)) / min(4.0 * min4 - 4.0, vec3(-1.0e-5));
    vec3 lobes = max(-hitMin, hitMax);
    float lobe = max(-LOBE_LIMIT, min(max(lobes.r, max(lobes.g, lobes.b)), 0.0)) * clamp(EssSharpness, 0.0, 1.0);

    // Soften the lobe on noise: a centre far off its neighbours' average is left less sharpened.
    float lumaB = dot(b, vec3(0.5, 1.0, 0.5));
    float lumaD = dot(d, vec3(0.5, 1.0, 0.5));
    float lumaE = dot(e, vec3(0.5, 1.0, 0.5));
    float lumaF = dot(f, vec3(0.5, 1.0, 0.5));
    float lumaH = dot(h, vec3(0.5, 1.0, 0.5));
    float noise = abs(0.25 * (lumaB + lumaD + lumaF + lumaH) - lumaE);
    float range = max(max(max(lumaB, lumaD), max(lumaF, lumaH)), lumaE) - min(min(min(lumaB, lumaD), min(lumaF, lumaH)), lumaE);
    noise = clamp(noise / max(range, 1.0e-5), 0.0, 1.0);
    lobe *= 1.0 - 0.5 * noise;

    vec3 result = (lobe * (b + d + f + h) + e) / (4.0 * lobe + 1.0);
    fragColor = vec4(result, centerSample.a);
}
