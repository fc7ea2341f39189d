#version 330 core
// Stand-in for Sodium's terrain fragment shader: the atlas texel tinted by the vertex colour.

uniform sampler2D u_BlockTex;

in vec4 v_Color;
in vec2 v_TexCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef USE_FRAGMENT_DISCARD
    if (color.a < 0.5) {
        discard;
    }
#endif
    fragColor = color;
}
