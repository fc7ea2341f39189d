#version 330 core
// Stand-in for Sodium's terrain vertex shader: position, colour, atlas coordinates and fog distance.

layout(location = 0) in vec3 a_Pos;
layout(location = 1) in vec4 a_Color;
layout(location = 2) in vec2 a_TexCoord;

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;

uniform int u_FogShape;

out vec4 v_Color;
out vec2 v_TexCoord;
// The distance fog is measured over: spherical (u_FogShape 0) or cylindrical.
out float v_FragDistance;

void main() {
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    vec4 view = u_ModelViewMatrix * vec4(a_Pos, 1.0);
    vec3 relative = transpose(mat3(u_ModelViewMatrix)) * view.xyz;
    v_FragDistance = u_FogShape == 0 ? length(relative) : max(length(relative.xz), abs(relative.y));
    gl_Position = u_ProjectionMatrix * view;
}
