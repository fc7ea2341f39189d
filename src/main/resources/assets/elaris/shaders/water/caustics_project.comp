#version 430
// Sends 4 x 4 photons per block of the 128-block window at Origin from the water surface along the
// light, refracted at the wave slope, down to the column's floor, and adds where they land to
// 256 x 256 texels (two per block), each photon shared bilinearly between four texels in 1/256ths,
// so flat water gives each texel four photons. Columns without water or without sunlight (Bodies
// layer 1, green) send none.
#moj_import <elaris:water_high_common.glsl>
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba32f, binding = 0) readonly uniform image2DArray Bodies;
layout(r32ui, binding = 1) uniform uimage2D Counts;
uniform sampler2DArray WaveField;
uniform vec3 LightDirection;
uniform vec2 Origin;

// Adds a photon's share to a texel, in 1/256ths.
void splat(ivec2 texel, float share) {
    if (all(greaterThanEqual(texel, ivec2(0))) && all(lessThan(texel, ivec2(256)))) imageAtomicAdd(Counts, texel, uint(share * 256.0 + 0.5));
}

void main() {
    vec2 xz = Origin + (vec2(gl_GlobalInvocationID.xy) + 0.5) * 0.25;
    ivec2 column = ivec2(floor(xz)) & (WATER_SIZE - 1);
    vec4 body = imageLoad(Bodies, ivec3(column, 0));
    if (body.b == 0.0 || imageLoad(Bodies, ivec3(column, 1)).g == 0.0 || LightDirection.y <= 0.0) return;
    vec2 slope = waterSlope(WaveField, xz);
    vec3 ray = refract(-normalize(LightDirection), normalize(vec3(-slope.x, 1.0, -slope.y)), 1.0 / 1.333);
    vec2 hit = xz + ray.xz * (body.r - body.g) / max(-ray.y, 0.05);
    vec2 at = (hit - Origin) * 2.0 - 0.5;
    ivec2 texel = ivec2(floor(at));
    vec2 f = at - vec2(texel);
    splat(texel, (1.0 - f.x) * (1.0 - f.y));
    splat(texel + ivec2(1, 0), f.x * (1.0 - f.y));
    splat(texel + ivec2(0, 1), (1.0 - f.x) * f.y);
    splat(texel + ivec2(1, 1), f.x * f.y);
}
