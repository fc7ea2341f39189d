#version 330 core
// Kawase dual-filter bloom, upsample: a tent of eight taps around the pixel in the smaller level
// (SceneSampler), added with weight Intensity to the same-size level below it (BaseSampler).

uniform sampler2D SceneSampler;
uniform sampler2D BaseSampler;
uniform float Intensity;

in vec2 texCoord;
out vec4 fragColor;

vec3 tap(vec2 offset) {
    return texture(SceneSampler, texCoord + offset).rgb;
}

void main() {
    vec2 h = 0.5 / vec2(textureSize(SceneSampler, 0));
    vec3 sum = tap(vec2(-2.0 * h.x, 0.0)) + tap(vec2(2.0 * h.x, 0.0))
            + tap(vec2(0.0, -2.0 * h.y)) + tap(vec2(0.0, 2.0 * h.y))
            + 2.0 * (tap(vec2(-h.x, h.y)) + tap(h) + tap(vec2(h.x, -h.y)) + tap(-h));
    vec4 base = texture(BaseSampler, texCoord);
    fragColor = vec4(base.rgb + sum / 12.0 * Intensity, base.a);
}
