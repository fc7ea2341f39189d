#version 330 core
// Height and distance fog over the scene (MINIMUM atmosphere quality): the fog's optical depth
// along each pixel's view ray in closed form, lit by the haze colour and a forward sun glow
// (SunScattering 1, or 0 without it).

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
    float amount = 1.0 - exp(-fogOpticalDepth(AtmosphereHeight, direction.y, distance, FogDistance) * FogIntensity);

    vec3 sun = normalize(SunDirection);
    vec3 haze = mix(FogColor, vec3(dot(FogColor, vec3(0.299, 0.587, 0.114))), 0.5 * AtmosphereRain);
    vec3 sunLight = atmosphereSunTransmittance(sun.y) * (1.0 - 0.8 * AtmosphereRain) * SunScattering;
    vec3 light = haze + sunLight * atmosphereMiePhase(dot(direction, sun), 0.6) * 0.6;

    vec4 effects = vec4(light * amount, amount);
    fragColor = vec4(elarisCompositeEffects(scene.rgb, effects), scene.a);
}
