#version 330 core
// The Elaris sky (ElarisSkyRenderer) from the baked sky radiance (sky_bake_quality's
// latitude-longitude image). CubeFace 0..5 fills that face of the sky reflection cube map;
// CubeFace -1 draws the sky on screen with the sun and the moon. The radiance is exposed to display colour, over a faint night sky.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SkySampler;
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 SunDirection;
uniform int CubeFace;

in vec2 texCoord;
out vec4 fragColor;

const vec3 NIGHT_SKY = vec3(0.012, 0.016, 0.035);
const float SUN_COS = 0.99966;   // 1.5 degrees
const float MOON_COS = 0.99978;  // 1.2 degrees

// The direction through a texel of a cube face, in the face layout of GL_TEXTURE_CUBE_MAP.
vec3 faceDirection(int face, vec2 uv) {
    vec2 c = uv * 2.0 - 1.0;
    if (face == 0) return vec3(1.0, -c.y, -c.x);
    if (face == 1) return vec3(-1.0, -c.y, c.x);
    if (face == 2) return vec3(c.x, 1.0, c.y);
    if (face == 3) return vec3(c.x, -1.0, -c.y);
    if (face == 4) return vec3(c.x, -c.y, 1.0);
    return vec3(-c.x, -c.y, -1.0);
}

void main() {
    vec3 direction;
    if (CubeFace >= 0) {
        direction = normalize(faceDirection(CubeFace, texCoord));
    } else {
        direction = normalize((InverseView * vec4(seViewRay(InverseProjection, texCoord), 0.0)).xyz);
    }
    float azimuth = atan(direction.z, direction.x);
    float elevation = asin(clamp(direction.y, 0.0, 1.0));
    // Below the horizon the horizon's colour darkens towards the ground.
    vec3 radiance = texture(SkySampler, vec2(azimuth / (2.0 * PI), elevation / PI + 0.5)).rgb
            * (1.0 - 0.65 * smoothstep(0.0, 0.3, -direction.y));

    if (CubeFace < 0) {
        vec3 sun = normalize(SunDirection);
        float clear = (1.0 - AtmosphereRain) * step(0.0, direction.y);
        float sunDisc = smoothstep(SUN_COS - 0.00004, SUN_COS, dot(direction, sun));
        float moonDisc = smoothstep(MOON_COS - 0.00004, MOON_COS, dot(direction, -sun));
        radiance += sunDisc * clear * atmosphereSunTransmittance(sun.y) * 40.0;
        radiance += moonDisc * clear * vec3(0.55, 0.58, 0.65) * smoothstep(-0.02, 0.1, -sun.y);
    }
    vec3 color = pow(1.0 - exp(-radiance * 1.5), vec3(1.0 / 2.2));
    fragColor = vec4(color + NIGHT_SKY, 1.0);
}
