#version 330 core
// Kawase dual-filter bloom, downsample: the centre and four diagonal half-texel taps of the
// (linearly filtered) source. BrightPass 1, for the first step from the scene, keeps only the
// light whose luminance is above Threshold, eased in, in the sky (depth 1) and within the radius of
// a light source: Sources holds SourceCount of them, each its centre (uv) and radius (a share of
// the height; Aspect is the width over the height).

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform int BrightPass;
uniform float Threshold;
uniform vec4 Sources[32];
uniform int SourceCount;
uniform float Aspect;

in vec2 texCoord;
out vec4 fragColor;

vec3 bright(vec2 uv) {
    vec3 color = texture(SceneSampler, uv).rgb;
    if (BrightPass != 1) return color;
    // Eased in from Threshold to full brightness: the scene is display-referred, so 1 is the
    // brightest light it holds.
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    float glow = texture(DepthSampler, uv).r >= 1.0 ? 1.0 : 0.0;
    for (int i = 0; i < SourceCount && i < 32; i++) {
        float distance = length((uv - Sources[i].xy) * vec2(Aspect, 1.0));
        glow = max(glow, 1.0 - smoothstep(0.5 * Sources[i].z, Sources[i].z, distance));
    }
    return color * smoothstep(Threshold, max(1.0, Threshold + 0.01), luma) * glow;
}

void main() {
    vec2 halfTexel = 0.5 / vec2(textureSize(SceneSampler, 0));
    vec3 sum = bright(texCoord) * 4.0
            + bright(texCoord - halfTexel)
            + bright(texCoord + halfTexel)
            + bright(texCoord + vec2(halfTexel.x, -halfTexel.y))
            + bright(texCoord + vec2(-halfTexel.x, halfTexel.y));
    fragColor = vec4(sum / 8.0, 1.0);
}
