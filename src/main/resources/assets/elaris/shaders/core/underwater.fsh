#version 330 core
// Light through water between the eye and the scene (Beer-Lambert, per channel): the scene keeps
// exp(-(absorption + scattering) d) of its light over the distance d in blocks, and light scattered
// towards the eye fills the rest. Blended as inscattered + scene * transmittance (dual-source).

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;
uniform vec3 Absorption;
uniform vec3 Scattering;
uniform vec3 LightColor;

in vec2 texCoord;

layout(location = 0, index = 0) out vec4 fragColor;
layout(location = 0, index = 1) out vec4 transmittance;

void main() {
    vec3 extinction = Absorption + Scattering;
    vec3 kept = exp(-extinction * length(seViewPosition(InverseProjection, texCoord, texture(DepthSampler, texCoord).r)));
    fragColor = vec4(LightColor * Scattering / extinction * (1.0 - kept), 1.0);
    transmittance = vec4(kept, 1.0);
}
