#version 330 core
// God rays and lens flare in one pass, added to the scene (MINIMUM atmosphere quality). The rays
// are radial shafts from the sun's screen position through the sky seen in the depth buffer; the
// flare is a row of ghosts along the sun-centre line. GodRays and LensFlare switch each part.
// The same pass adds them to the effects image (rgb added, alpha kept) when SceneSampler holds it.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform vec2 SunScreen;         // the sun's position in texture coordinates
uniform float SunVisibility;    // 0 behind the camera or far off screen, 1 in view
uniform vec3 SunDirection;
uniform int GodRays;
uniform int LensFlare;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 base = texture(SceneSampler, texCoord);
    vec2 size = vec2(textureSize(DepthSampler, 0));
    float aspect = size.x / max(size.y, 1.0);
    vec3 sunColor = atmosphereSunTransmittance(normalize(SunDirection).y) * SunVisibility;
    vec3 added = vec3(0.0);
    if (GodRays == 1) {
        added += sunColor * elarisGodRays(DepthSampler, texCoord, SunScreen, aspect, 32, 0.5) * 0.45;
    }
    if (LensFlare == 1) {
        added += sunColor * elarisLensFlare(texCoord, SunScreen, aspect, 4, 0.0) * elarisSunOcclusion(DepthSampler, SunScreen, aspect);
    }
    fragColor = vec4(base.rgb + added, base.a);
}
