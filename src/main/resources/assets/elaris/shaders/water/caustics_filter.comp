#version 430
// The photon counts (in 1/256ths) over 3 x 3 texels as the caustic texture: r = the light's focus relative to flat
// water (1 under flat water, 0 where none arrives), g = 1 where any photon landed nearby.
layout(local_size_x = 8, local_size_y = 8) in;
layout(r32ui, binding = 0) readonly uniform uimage2D Counts;
layout(rg16f, binding = 1) writeonly uniform image2D Caustics;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    float sum = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) sum += float(imageLoad(Counts, clamp(p + ivec2(x, y), ivec2(0), ivec2(255))).r);
    }
    imageStore(Caustics, p, vec4(sum / (36.0 * 256.0), sum > 0.0 ? 1.0 : 0.0, 0.0, 0.0));
}
