#version 330 core
// Bakes the atmosphere lookup tables (AtmosphereLuts.ensure). LutPass 0: transmittance to the top
// of the atmosphere (256x64). LutPass 1: multiple scattering (32x32), built from the
// transmittance LUT of pass 0 as a second-order scattering estimate, L2 / (1 - f_ms).

#moj_import <elaris:atmosphere.glsl>

uniform int LutPass;

in vec2 texCoord;
out vec4 fragColor;

const int TRANSMITTANCE_STEPS = 40;
const int SCATTER_DIRECTIONS = 64;
const int SCATTER_STEPS = 20;

vec3 transmittanceToTop(float r, float mu) {
    if (atmosphereHitsGround(r, mu)) return vec3(0.0);
    float distance = atmosphereDistanceToTop(r, mu);
    float dt = distance / float(TRANSMITTANCE_STEPS);
    vec3 depth = vec3(0.0);
    for (int i = 0; i < TRANSMITTANCE_STEPS; i++) {
        float t = (float(i) + 0.5) * dt;
        float radius = sqrt(r * r + t * t + 2.0 * r * mu * t);
        depth += atmosphereExtinction(radius - PLANET_RADIUS) * dt;
    }
    return exp(-depth);
}

vec3 multipleScattering(float r, float sunMu) {
    vec3 position = vec3(0.0, r, 0.0);
    vec3 sun = vec3(sqrt(max(0.0, 1.0 - sunMu * sunMu)), sunMu, 0.0);
    vec3 secondOrder = vec3(0.0);
    vec3 transfer = vec3(0.0);
    for (int d = 0; d < SCATTER_DIRECTIONS; d++) {
        // Directions spread evenly over the sphere (golden spiral).
        float z = 1.0 - 2.0 * (float(d) + 0.5) / float(SCATTER_DIRECTIONS);
        float phi = float(d) * 2.39996323;
        float s = sqrt(max(0.0, 1.0 - z * z));
        vec3 direction = vec3(s * cos(phi), z, s * sin(phi));
        float mu = direction.y;
        float distance = atmosphereRayLength(r, mu);
        float dt = distance / float(SCATTER_STEPS);
        vec3 throughput = vec3(1.0);
        for (int i = 0; i < SCATTER_STEPS; i++) {
            vec3 p = position + direction * ((float(i) + 0.5) * dt);
            float radius = length(p);
            float altitude = radius - PLANET_RADIUS;
            vec3 scattering = atmosphereScattering(altitude);
            vec3 stepTransmittance = exp(-atmosphereExtinction(altitude) * dt);
            vec3 sunLight = texture(TransmittanceLut, atmosphereLutUv(dot(p / radius, sun), altitude)).rgb;
            // Isotropic phase 1 / (4 pi); integrated over the step in closed form.
            vec3 integral = scattering * (1.0 - stepTransmittance) / max(atmosphereExtinction(altitude), vec3(1e-7));
            secondOrder += throughput * integral * sunLight / (4.0 * PI);
            transfer += throughput * integral;
            throughput *= stepTransmittance;
        }
    }
    secondOrder /= float(SCATTER_DIRECTIONS);
    transfer /= float(SCATTER_DIRECTIONS);
    return secondOrder / max(vec3(1.0) - transfer, vec3(1e-3));
}

void main() {
    float mu = texCoord.x * 2.0 - 1.0;
    float r = PLANET_RADIUS + max(texCoord.y * (ATMOSPHERE_RADIUS - PLANET_RADIUS), 0.01);
    vec3 result = LutPass == 0 ? transmittanceToTop(r, mu) : multipleScattering(r, mu);
    fragColor = vec4(result, 1.0);
}
