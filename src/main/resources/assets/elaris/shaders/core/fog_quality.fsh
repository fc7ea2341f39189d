#version 330 core
// Height and distance fog over the scene (MEDIUM and HIGH atmosphere quality), marched in
// VolumetricSteps steps: each step is lit by sunlight dimmed by the fog above it (SunScattering 1,
// or 0 without it). At HIGH (AtmosphereQuality 2) the sunlight and the ambient sky light come from
// the atmosphere LUTs.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 SunDirection;
uniform vec3 FogColor;
uniform float FogIntensity;
uniform float FogDistance;
uniform float SunScattering;
uniform int VolumetricSteps;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneSampler, texCoord);
    float depth = texture(DepthSampler, texCoord).r;
    vec3 ray = (InverseView * vec4(seViewPosition(InverseProjection, texCoord, depth), 0.0)).xyz;
    vec3 direction = normalize(ray);
    // The sky (depth 1) lies on the far plane, fogged like the farthest terrain, so the two meet
    // without a seam.
    float distance = length(ray);

    vec3 sun = normalize(SunDirection);
    vec3 sunLight;
    vec3 ambient = mix(FogColor, vec3(dot(FogColor, vec3(0.299, 0.587, 0.114))), 0.5 * AtmosphereRain);
    if (AtmosphereQuality == 2) {
        vec2 uv = atmosphereLutUv(sun.y, atmosphereAltitude());
        sunLight = texture(TransmittanceLut, uv).rgb;
        // The multiple-scattering LUT tints the ambient light with the sky's colour for this sun.
        ambient = mix(ambient, texture(MultipleScatteringLut, uv).rgb * 30.0, 0.5);
    } else {
        sunLight = atmosphereSunTransmittance(sun.y);
    }
    sunLight *= (1.0 - 0.8 * AtmosphereRain) * atmosphereMiePhase(dot(direction, sun), 0.6) * 0.6 * SunScattering;

    int steps = clamp(VolumetricSteps, 4, 64);
    float dt = distance / float(steps);
    float jitter = seNoise(gl_FragCoord.xy);
    // Sunlight reaching a step through the fog above it, towards the sun, over the step's extinction.
    float sunPath = FogDistance * fogPathIntegral(max(sun.y, 0.05), FogDistance);
    float transmittance = 1.0;
    vec3 scattered = vec3(0.0);
    for (int i = 0; i < steps; i++) {
        float y = AtmosphereHeight + direction.y * (float(i) + jitter) * dt;
        float extinction = fogDensity(y, FogDistance) * FogIntensity;
        float stepTransmittance = exp(-extinction * dt);
        float shade = exp(-extinction * sunPath);
        scattered += transmittance * (1.0 - stepTransmittance) * (ambient + sunLight * shade);
        transmittance *= stepTransmittance;
    }

    vec4 effects = vec4(scattered, 1.0 - transmittance);
    fragColor = vec4(elarisCompositeEffects(scene.rgb, effects), scene.a);
}
