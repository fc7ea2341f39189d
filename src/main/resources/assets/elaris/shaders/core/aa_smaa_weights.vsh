#version 330 core
// SMAA blending-weight pass: fullscreen quad plus the search starts and ends for the fragment
// shader. texCoord (0,0) is the bottom-left corner; "up" is +y.
#moj_import <elaris:smaa.glsl>

in vec3 Position;
in vec2 UV0;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 texCoord;
out vec2 pixCoord;
out vec4 searchOffsets[3];

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord = UV0;
    pixCoord = UV0 * SmaaMetrics.zw;
    // Horizontal searches start a quarter texel left and an eighth above (left and right start),
    // vertical ones an eighth left and a quarter above (up and down start), so one bilinear fetch
    // reads four edges.
    searchOffsets[0] = SmaaMetrics.xyxy * vec4(-0.25, 0.125, 1.25, 0.125) + UV0.xyxy;
    searchOffsets[1] = SmaaMetrics.xyxy * vec4(-0.125, 0.25, -0.125, -1.25) + UV0.xyxy;
    // Where the searches stop: left, right, up, down.
    searchOffsets[2] = SmaaMetrics.xxyy * vec4(-2.0, 2.0, 2.0, -2.0) * float(SMAA_MAX_SEARCH_STEPS)
        + vec4(searchOffsets[0].xz, searchOffsets[1].yw);
}
