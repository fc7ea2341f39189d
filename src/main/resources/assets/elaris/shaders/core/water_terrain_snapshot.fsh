#version 330 core
// The terrain behind the water: the opaque scene's colour, and in alpha its distance from the camera
// in blocks (the depth taken back through InverseProjection).

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 view = InverseProjection * vec4(vec3(texCoord, texture(DepthSampler, texCoord).r) * 2.0 - 1.0, 1.0);
    fragColor = vec4(texture(SceneSampler, texCoord).rgb, length(view.xyz / view.w));
}
