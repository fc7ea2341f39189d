#version 430
// Empties the caustic photon counts.
layout(local_size_x = 8, local_size_y = 8) in;
layout(r32ui, binding = 1) writeonly uniform uimage2D Counts;

void main() {
    imageStore(Counts, ivec2(gl_GlobalInvocationID.xy), uvec4(0u));
}
