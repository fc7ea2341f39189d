#version 430
// The transformed cascades as the wave field: (height, dh/dx, dh/dz, 0) in blocks, the inverse
// transform's 1/N^2 applied here.
#moj_import <elaris:water_high_common.glsl>
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba32f, binding = 0) readonly uniform image2DArray Source;
layout(rgba16f, binding = 1) writeonly uniform image2DArray Field;

void main() {
    ivec3 p = ivec3(gl_GlobalInvocationID);
    vec4 value = imageLoad(Source, p) / float(WATER_SIZE * WATER_SIZE);
    imageStore(Field, p, vec4(value.xyz, 0.0));
}
