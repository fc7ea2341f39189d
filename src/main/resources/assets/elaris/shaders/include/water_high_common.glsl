// Shared by the high water compute passes (WaterGpu inlines it): the wave field's size and its three
// cascades' patch lengths in blocks, complex multiplication, and the summed wave slope at a point.
const int WATER_SIZE = 128;
const float WATER_PI = 3.14159265;
const float WATER_LENGTHS[3] = float[3](128.0, 32.0, 8.0);

vec2 waterMul(vec2 a, vec2 b) {
    return vec2(a.x * b.x - a.y * b.y, a.x * b.y + a.y * b.x);
}

// The wave field holds (height, dh/dx, dh/dz, 0) per cascade; this sums the slopes at world xz.
vec2 waterSlope(sampler2DArray field, vec2 xz) {
    vec2 slope = vec2(0.0);
    for (int i = 0; i < 3; i++) slope += texture(field, vec3(xz / WATER_LENGTHS[i], float(i))).yz;
    return slope;
}
