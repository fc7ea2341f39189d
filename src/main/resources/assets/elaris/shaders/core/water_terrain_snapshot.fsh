#version 330 core
// The terrain behind the water: the opaque scene's colour, and in alpha its distance from the camera
// in blocks (the depth taken back through InverseProjection).

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float distance = length(seViewPosition(InverseProjection, texCoord, texture(DepthSampler, texCoord).r));
    fragColor = vec4(texture(SceneSampler, texCoord).rgb, distance);
}
