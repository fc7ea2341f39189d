#version 330 core
// Hierarchical depth pyramid. Reduce = 0 copies the source depth into level 0 unchanged;
// Reduce = 1 writes the nearest (minimum) depth of each texel's footprint in mip i-1 into mip i.
// A ray that is in front of a texel's value is then in front of every surface the texel covers,
// which is what the hierarchical ray marches skip on.

uniform sampler2D DepthSampler;
uniform int Reduce;
uniform vec2 SourceSize;
uniform vec2 TargetSize;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    ivec2 target = ivec2(gl_FragCoord.xy);
    ivec2 sourceLast = ivec2(SourceSize) - 1;
    // DepthSampler is limited to the source level, so level 0 here is that level.
    if (Reduce == 0) {
        fragColor = vec4(texelFetch(DepthSampler, min(target, sourceLast), 0).r);
        return;
    }
    // An odd source side gives the edge texel three source texels on that axis, so none is skipped.
    ivec2 first = min(ivec2(floor(vec2(target) * SourceSize / TargetSize)), sourceLast);
    ivec2 last = clamp(ivec2(ceil(vec2(target + 1) * SourceSize / TargetSize)) - 1, first, sourceLast);
    float nearest = texelFetch(DepthSampler, first, 0).r;
    for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 3; x++) {
            ivec2 texel = first + ivec2(x, y);
            if (texel.x <= last.x && texel.y <= last.y) {
                nearest = min(nearest, texelFetch(DepthSampler, texel, 0).r);
            }
        }
    }
    fragColor = vec4(nearest);
}
