#version 330 core
// SMAA luma edge detection: r = edge with the left neighbour, g = edge with the neighbour above
// (+y), each thresholded and kept only where it is not dwarfed by a stronger nearby edge.
#moj_import <elaris:smaa.glsl>

uniform sampler2D SceneSampler;

in vec2 texCoord;

out vec4 fragColor;

float lumaAt(vec2 offset) {
    return smaaLuma(textureLod(SceneSampler, texCoord + offset * SmaaMetrics.xy, 0.0).rgb);
}

void main() {
    float l = lumaAt(vec2(0.0));
    float left = lumaAt(vec2(-1.0, 0.0));
    float top = lumaAt(vec2(0.0, 1.0));
    vec2 delta = abs(l - vec2(left, top));
    vec2 edges = step(SMAA_THRESHOLD, delta);
    if (edges.x + edges.y == 0.0) {
        fragColor = vec4(0.0);
        return;
    }
    // Local contrast adaptation: the largest delta among the right, bottom, left-left and top-top
    // neighbours.
    vec2 maxDelta = max(delta, abs(l - vec2(lumaAt(vec2(1.0, 0.0)), lumaAt(vec2(0.0, -1.0)))));
    maxDelta = max(maxDelta, abs(vec2(left, top) - vec2(lumaAt(vec2(-2.0, 0.0)), lumaAt(vec2(0.0, 2.0)))));
    float finalDelta = max(maxDelta.x, maxDelta.y);
    edges *= step(finalDelta, SMAA_LOCAL_CONTRAST_FACTOR * delta);
    fragColor = vec4(edges, 0.0, 0.0);
}
