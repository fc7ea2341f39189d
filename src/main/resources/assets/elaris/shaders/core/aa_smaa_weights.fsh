#version 330 core
// SMAA blending-weight pass: for every pixel on an edge, finds the line it belongs to, the
// crossing edges at its ends and reads the coverage areas from the area texture. Writes every
// pixel (zero off edges), so the weight target needs no clear.
#moj_import <elaris:smaa.glsl>

uniform sampler2D EdgeSampler;
uniform sampler2D AreaSampler;
uniform sampler2D SearchSampler;
uniform vec4 SmaaSubsampleIndices;

in vec2 texCoord;
in vec2 pixCoord;
in vec4 searchOffsets[3];

out vec4 fragColor;

void main() {
    fragColor = smaaBlendingWeights(texCoord, pixCoord, searchOffsets, EdgeSampler, AreaSampler,
        SearchSampler, SmaaSubsampleIndices);
}
