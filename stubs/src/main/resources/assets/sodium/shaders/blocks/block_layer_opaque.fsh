#version 330 core
// Stand-in for Sodium's terrain fragment shader: the atlas texel tinted by the vertex colour, fogged.

uniform sampler2D u_BlockTex;

in vec4 v_Color;
in vec2 v_TexCoord;
in float v_FragDistance;

uniform vec4 u_FogColor;
uniform float u_FogStart;
uniform float u_FogEnd;

// Sodium's fog: the colour turns to the fog's between its start and end.
vec4 sodiumFog(vec4 color) {
    return vec4(mix(color.rgb, u_FogColor.rgb, smoothstep(u_FogStart, u_FogEnd, v_FragDistance) * u_FogColor.a), color.a);
}

out vec4 fragColor;

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef USE_FRAGMENT_DISCARD
    if (color.a < 0.5) {
        discard;
    }
#endif
    fragColor = sodiumFog(color);
}
