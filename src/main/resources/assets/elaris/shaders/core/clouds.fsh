#version 330 core
// The Elaris cloud layer (ElarisCloudRenderer): a flat layer at the game's cloud height, its
// cover read from a tiling noise texture (one tile per 3072 blocks, drifting along x by CloudOffset
// tiles), lit white by day, tinted as the sun sets, dark at night and grey in rain. It is drawn
// at the far plane over the sky alone, premultiplied.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D CloudSampler;
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 CameraPosition;
uniform vec3 SunDirection;
uniform float Rain;
uniform float CloudOffset;

in vec2 texCoord;
out vec4 fragColor;

const float CLOUD_HEIGHT = 192.0;
const float TILE = 3072.0;

void main() {
    gl_FragDepth = 1.0;
    vec3 direction = normalize((InverseView * vec4(seViewRay(InverseProjection, texCoord), 0.0)).xyz);
    float distance = (CLOUD_HEIGHT - CameraPosition.y) / direction.y;
    if (distance <= 0.0) discard;
    vec2 uv = (CameraPosition.xz + direction.xz * distance) / TILE + vec2(CloudOffset, 0.0);
    float noise = texture(CloudSampler, uv).r * 0.7 + texture(CloudSampler, uv * 4.0).r * 0.3;
    float cover = smoothstep(0.55 - 0.2 * Rain, 0.7 - 0.2 * Rain, noise);
    float alpha = cover * exp(-distance / 2500.0) * 0.9;

    float day = smoothstep(-0.15, 0.1, SunDirection.y);
    vec3 sunset = mix(vec3(1.0, 0.62, 0.45), vec3(1.0), smoothstep(0.0, 0.35, SunDirection.y));
    vec3 light = mix(vec3(0.07, 0.08, 0.11), vec3(1.0) * sunset, day) * (1.0 - 0.5 * Rain);
    fragColor = vec4(light * alpha, alpha);
}
