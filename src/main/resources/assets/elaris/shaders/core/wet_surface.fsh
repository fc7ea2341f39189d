#version 330 core
// Wet ground under rain, blended as colour + scene * alpha over the block tops the rain reaches: the
// ground darkens with the rain, and where the puddle mask is high a puddle darkens it further and
// shows the sky's light.

uniform sampler2D PuddleSampler;
uniform float Rain;
uniform vec3 SkyColor;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float puddle = smoothstep(0.5, 0.65, texture(PuddleSampler, texCoord).r) * Rain;
    fragColor = vec4(SkyColor * 0.4 * puddle, (1.0 - 0.3 * Rain) * (1.0 - 0.55 * puddle));
}
