#version 330 core
// Bakes the sky's radiance into a latitude-longitude image (ElarisSkyRenderer, every atmosphere quality):
// u is the azimuth (0..2 pi), v the elevation (-pi/2..pi/2). Single scattering is marched in
// VolumetricSteps steps from the camera's altitude; at HIGH (AtmosphereQuality 2) the sunlight
// comes from the transmittance LUT and multiple scattering is added from its LUT.

#moj_import <elaris:atmosphere.glsl>

uniform vec3 SunDirection;
uniform int VolumetricSteps;

in vec2 texCoord;
out vec4 fragColor;

const float SUN_ILLUMINANCE = 20.0;

void main() {
    float azimuth = texCoord.x * 2.0 * PI;
    float elevation = (texCoord.y - 0.5) * PI;
    vec3 direction = vec3(cos(elevation) * cos(azimuth), sin(elevation), cos(elevation) * sin(azimuth));
    vec3 sun = normalize(SunDirection);
    float r = PLANET_RADIUS + max(atmosphereAltitude(), 0.001);
    float mu = direction.y;
    float distance = atmosphereRayLength(r, mu);
    float cosTheta = dot(direction, sun);
    float rayleighPhase = atmosphereRayleighPhase(cosTheta);
    float miePhase = atmosphereMiePhase(cosTheta, 0.8);

    int steps = clamp(VolumetricSteps, 4, 64);
    float dt = distance / float(steps);
    vec3 transmittance = vec3(1.0);
    vec3 radiance = vec3(0.0);
    for (int i = 0; i < steps; i++) {
        vec3 p = vec3(0.0, r, 0.0) + direction * ((float(i) + 0.5) * dt);
        float radius = length(p);
        float altitude = radius - PLANET_RADIUS;
        float sunMu = dot(p / radius, sun);
        vec3 sunLight;
        vec3 multiple = vec3(0.0);
        if (AtmosphereQuality == 2) {
            vec2 uv = atmosphereLutUv(sunMu, altitude);
            sunLight = texture(TransmittanceLut, uv).rgb;
            multiple = texture(MultipleScatteringLut, uv).rgb * atmosphereScattering(altitude);
        } else {
            sunLight = atmosphereSunTransmittance(sunMu);
        }
        vec3 scattering = RAYLEIGH_SCATTERING * exp(-altitude / RAYLEIGH_HEIGHT) * rayleighPhase
                + MIE_SCATTERING * exp(-altitude / MIE_HEIGHT) * miePhase;
        vec3 stepTransmittance = exp(-atmosphereExtinction(altitude) * dt);
        radiance += transmittance * (scattering * sunLight + multiple) * dt;
        transmittance *= stepTransmittance;
    }
    fragColor = vec4(radiance * SUN_ILLUMINANCE * (1.0 - 0.6 * AtmosphereRain), 1.0);
}
