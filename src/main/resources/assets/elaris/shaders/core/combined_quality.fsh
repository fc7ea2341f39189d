#version 330 core
// God rays and lens flare in one pass, added to the scene (MEDIUM and HIGH atmosphere quality):
// more, dithered ray samples and colour-fringed ghosts; at HIGH (AtmosphereQuality 2) the sun's
// colour comes from the transmittance LUT. GodRays and LensFlare switch each part. The same pass
// adds them to the effects image (rgb added, alpha kept) when SceneSampler holds it.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform vec2 SunScreen;
uniform float SunVisibility;
uniform vec3 SunDirection;
uniform int GodRays;
uniform int LensFlare;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 base = texture(SceneSampler, texCoord);
    vec2 size = vec2(textureSize(DepthSampler, 0));
    float aspect = size.x / max(size.y, 1.0);
    float sunMu = normalize(SunDirection).y;
    vec3 sunColor = AtmosphereQuality == 2
            ? texture(TransmittanceLut, atmosphereLutUv(sunMu, atmosphereAltitude())).rgb
            : atmosphereSunTransmittance(sunMu);
    sunColor *= SunVisibility * (1.0 - 0.8 * AtmosphereRain);
    vec3 added = vec3(0.0);
    if (GodRays == 1) {
        float jitter = seNoise(gl_FragCoord.xy);
        added += sunColor * elarisGodRays(DepthSampler, texCoord, SunScreen, aspect, 64, jitter) * 0.45;
    }
    if (LensFlare == 1) {
        added += sunColor * elarisLensFlare(texCoord, SunScreen, aspect, 6, 0.08) * elarisSunOcclusion(DepthSampler, SunScreen, aspect);
    }
    fragColor = vec4(base.rgb + added, base.a);
}
