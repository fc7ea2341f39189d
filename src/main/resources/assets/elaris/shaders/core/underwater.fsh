#version 330 core
// Light through water between the eye and the scene (Beer-Lambert, per channel): the scene keeps
// exp(-(absorption + scattering) d) of its light over the distance d in blocks, and light scattered
// towards the eye fills the rest. Blended as inscattered + scene * transmittance (dual-source).

uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;
uniform vec3 Absorption;
uniform vec3 Scattering;
uniform vec3 LightColor;

in vec2 texCoord;

layout(location = 0, index = 0) out vec4 fragColor;
layout(location = 0, index = 1) out vec4 transmittance;

void main() {
    vec4 view = InverseProjection * vec4(vec3(texCoord, texture(DepthSampler, texCoord).r) * 2.0 - 1.0, 1.0);
    vec3 extinction = Absorption + Scattering;
    vec3 kept = exp(-extinction * length(view.xyz / view.w));
    fragColor = vec4(LightColor * Scattering / extinction * (1.0 - kept), 1.0);
    transmittance = vec4(kept, 1.0);
}
