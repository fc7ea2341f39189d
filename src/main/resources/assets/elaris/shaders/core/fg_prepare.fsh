#version 330 core
// Frame generation, step 1: packs both endpoint frames into one quarter-resolution field. Each
// texel holds the mean luma of its 4x4 source block and the block's closest depth, for the older
// endpoint A in xy and the newer endpoint B in zw.

uniform sampler2D ColorA;
uniform sampler2D ColorB;
uniform sampler2D DepthA;
uniform sampler2D DepthB;

// 1 / endpoint size.
uniform vec2 SourceTexelSize;

in vec2 texCoord;

out vec4 fragColor;

float luma(vec3 c) {
    return dot(max(c, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722));
}

void main() {
    // Four bilinear taps one texel from the centre average the 4x4 block around it.
    vec2 offsets[4] = vec2[4](vec2(-1.0, -1.0), vec2(1.0, -1.0), vec2(-1.0, 1.0), vec2(1.0, 1.0));
    ivec2 sourceMax = ivec2(1.0 / SourceTexelSize + 0.5) - 1;
    float lumaA = 0.0;
    float lumaB = 0.0;
    float depthA = 1.0;
    float depthB = 1.0;
    for (int i = 0; i < 4; i++) {
        vec2 uv = texCoord + offsets[i] * SourceTexelSize;
        lumaA += luma(texture(ColorA, uv).rgb);
        lumaB += luma(texture(ColorB, uv).rgb);
        ivec2 texel = clamp(ivec2(floor(uv / SourceTexelSize)), ivec2(0), sourceMax);
        depthA = min(depthA, texelFetch(DepthA, texel, 0).r);
        depthB = min(depthB, texelFetch(DepthB, texel, 0).r);
    }
    fragColor = vec4(lumaA * 0.25, depthA, lumaB * 0.25, depthB);
}
