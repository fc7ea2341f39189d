#version 330 core
#extension GL_ARB_shading_language_420pack : require
// The entity and armor receivers' vertex shader (the six vanilla entity programs the Elaris sky
// shadow mixin binds): view-space and camera-relative positions, the light levels, and the
// previous frame's position of the vertex for the motion output.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat3 IViewRotMat;
uniform mat4 ElarisGeometryPreviousTransform;
layout(binding = 31) uniform samplerBuffer ElarisPreviousVertices;
uniform int ElarisPreviousVertexCount;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 lightLevel;
out vec3 viewPosition;
out vec3 worldPosition;
out vec4 clipPosition;
out vec4 previousClipPosition;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    vertexColor = Color;
    texCoord0 = UV0;
    lightLevel = vec2(UV2) / 16.0;
    viewPosition = view.xyz;
    worldPosition = IViewRotMat * view.xyz;
    clipPosition = gl_Position;
    vec3 previous = gl_VertexID < ElarisPreviousVertexCount ? texelFetch(ElarisPreviousVertices, gl_VertexID).xyz : Position;
    previousClipPosition = ElarisGeometryPreviousTransform * vec4(previous, 1.0);
}
