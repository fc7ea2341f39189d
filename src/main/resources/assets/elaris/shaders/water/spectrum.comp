#version 430
// Evolves each cascade's initial spectrum h0(k) to Time with deep-water dispersion w = sqrt(g |k|):
// H = h0(k) e^(iwt) + conj(h0(-k)) e^(-iwt). Writes the two spectra the transform turns into real
// fields: xy = H + i (i kx H) (height, x slope) and zw = i kz H (z slope).
#moj_import <elaris:water_high_common.glsl>
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba32f, binding = 0) readonly uniform image2DArray Spectrum;
layout(rgba32f, binding = 1) writeonly uniform image2DArray Work;
uniform float Time;

void main() {
    ivec3 p = ivec3(gl_GlobalInvocationID);
    vec2 n = vec2(p.x <= WATER_SIZE / 2 ? p.x : p.x - WATER_SIZE, p.y <= WATER_SIZE / 2 ? p.y : p.y - WATER_SIZE);
    vec2 k = 2.0 * WATER_PI * n / WATER_LENGTHS[p.z];
    float phase = sqrt(9.81 * length(k)) * Time;
    vec2 turn = vec2(cos(phase), sin(phase));
    vec2 h0 = imageLoad(Spectrum, p).xy;
    vec2 opposite = imageLoad(Spectrum, ivec3((WATER_SIZE - p.xy) % WATER_SIZE, p.z)).xy;
    vec2 h = waterMul(h0, turn) + waterMul(vec2(opposite.x, -opposite.y), vec2(turn.x, -turn.y));
    vec2 slopeX = waterMul(vec2(0.0, k.x), h);
    vec2 slopeZ = waterMul(vec2(0.0, k.y), h);
    imageStore(Work, p, vec4(h + vec2(-slopeX.y, slopeX.x), slopeZ));
}
