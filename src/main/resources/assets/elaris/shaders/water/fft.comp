#version 430
// One radix-2 stage of the inverse FFT along Axis (0 along x, 1 along y) for both complex pairs of
// each texel: out = even + w odd in the first half of each span, even - w odd in the second, with
// w = e^(i pi q / half). Stage 0 reads its input in bit-reversed order; 7 stages transform 128 texels.
#moj_import <elaris:water_high_common.glsl>
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba32f, binding = 0) readonly uniform image2DArray Source;
layout(rgba32f, binding = 1) writeonly uniform image2DArray Target;
uniform int Axis;
uniform int Stage;

vec4 fetch(ivec3 p, int i) {
    if (Stage == 0) i = int(bitfieldReverse(uint(i)) >> 25u);
    return imageLoad(Source, Axis == 0 ? ivec3(i, p.y, p.z) : ivec3(p.x, i, p.z));
}

void main() {
    ivec3 p = ivec3(gl_GlobalInvocationID);
    int j = Axis == 0 ? p.x : p.y;
    int halfSpan = 1 << Stage;
    int q = j % halfSpan;
    int first = j - j % (2 * halfSpan) + q;
    vec4 even = fetch(p, first);
    vec4 odd = fetch(p, first + halfSpan);
    float angle = WATER_PI * float(q) / float(halfSpan);
    vec2 w = vec2(cos(angle), sin(angle));
    vec4 turned = vec4(waterMul(w, odd.xy), waterMul(w, odd.zw));
    imageStore(Target, p, j % (2 * halfSpan) < halfSpan ? even + turned : even - turned);
}
