#version 330 core
// Presents the upscaler SDK output: an optional light contrast-adaptive sharpen, the colour
// transform, and the depth of the low-resolution frame under each output pixel.
#moj_import <elaris:tonemap.glsl>

// SDK output at output size.
uniform sampler2D SceneSampler;
// The source depth, or (SharedDepth 1) the R32F depth the prepare pass handed to the SDK.
uniform sampler2D CurrentDepth;

uniform int SharedDepth;
uniform vec2 SourceSize;
// Fraction of the viewport; the surface at unjittered uv was drawn at uv + Jitter.
uniform vec2 Jitter;
uniform float OutputSharpness;

in vec2 texCoord;

out vec4 fragColor;

// The SDK output is HDR; sharpening works on c / (1 + c), which lies in 0..1 as RCAS expects.
vec3 fetchCompressed(ivec2 pixel) {
    vec3 c = max(texelFetch(SceneSampler, pixel, 0).rgb, vec3(0.0));
    return c / (1.0 + c);
}

void main() {
    ivec2 outputMax = textureSize(SceneSampler, 0) - 1;
    ivec2 pixel = clamp(ivec2(gl_FragCoord.xy), ivec2(0), outputMax);
    vec3 color = max(texelFetch(SceneSampler, pixel, 0).rgb, vec3(0.0));

    if (OutputSharpness > 0.0) {
        // The negative lobe is limited so the centre stays inside its neighbours' range, as in RCAS.
        vec3 e = color / (1.0 + color);
        vec3 up = fetchCompressed(min(pixel + ivec2(0, 1), outputMax));
        vec3 down = fetchCompressed(max(pixel - ivec2(0, 1), ivec2(0)));
        vec3 left = fetchCompressed(max(pixel - ivec2(1, 0), ivec2(0)));
        vec3 right = fetchCompressed(min(pixel + ivec2(1, 0), outputMax));
        vec3 min4 = min(min(up, down), min(left, right));
        vec3 max4 = max(max(up, down), max(left, right));
        vec3 hitMin = min(min4, e) / max(4.0 * max4, vec3(1.0e-5));
        vec3 hitMax = (1.0 - max(max4, e)) / min(4.0 * min4 - 4.0, vec3(-1.0e-5));
        vec3 lobes = max(-hitMin, hitMax);
        float lobe = max(-0.1875, min(max(lobes.r, max(lobes.g, lobes.b)), 0.0)) * clamp(OutputSharpness, 0.0, 1.0);
        vec3 sharpened = clamp((lobe * (up + down + left + right) + e) / (4.0 * lobe + 1.0), 0.0, 0.999);
        color = sharpened / (1.0 - sharpened);
    }

    ivec2 sourceMax = ivec2(SourceSize) - 1;
    ivec2 sourceTexel = clamp(ivec2(floor((texCoord + Jitter) * SourceSize)), ivec2(0), sourceMax);
    float depth = texelFetch(CurrentDepth, sourceTexel, 0).r;
    // The shared image is a plain float texture, so it is kept to the depth range.
    if (SharedDepth == 1) depth = isnan(depth) ? 1.0 : clamp(depth, 0.0, 1.0);

    fragColor = vec4(elarisTonemap(color), 1.0);
    gl_FragDepth = depth;
}
