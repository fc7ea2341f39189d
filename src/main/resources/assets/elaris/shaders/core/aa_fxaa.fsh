#version 330 core
// FXAA (quality variant): finds pixels whose luma contrast marks an edge, decides whether the
// edge runs horizontally or vertically, searches along it for both ends and shifts the sample
// towards the neighbour across the edge by how close the pixel is to the nearer end; thin
// sub-pixel features get an extra blend from the 3x3 average. SceneSampler is read with linear
// filtering.

uniform sampler2D SceneSampler;
uniform vec2 NativeTexelSize;

in vec2 texCoord;

out vec4 fragColor;

#define EDGE_THRESHOLD 0.125
#define EDGE_THRESHOLD_MIN 0.0312
#define SUBPIXEL_QUALITY 0.75
#define SEARCH_STEPS 10

const float STEP_LENGTH[SEARCH_STEPS] = float[](1.0, 1.5, 2.0, 2.0, 2.0, 2.0, 4.0, 4.0, 8.0, 8.0);

float luma(vec3 color) {
    return dot(color, vec3(0.299, 0.587, 0.114));
}

float lumaAt(vec2 uv) {
    return luma(textureLod(SceneSampler, uv, 0.0).rgb);
}

void main() {
    vec2 texel = NativeTexelSize;
    vec4 center = textureLod(SceneSampler, texCoord, 0.0);
    float lumaM = luma(center.rgb);
    float lumaN = lumaAt(texCoord + vec2(0.0, texel.y));
    float lumaS = lumaAt(texCoord - vec2(0.0, texel.y));
    float lumaE = lumaAt(texCoord + vec2(texel.x, 0.0));
    float lumaW = lumaAt(texCoord - vec2(texel.x, 0.0));
    float rangeMax = max(lumaM, max(max(lumaN, lumaS), max(lumaE, lumaW)));
    float rangeMin = min(lumaM, min(min(lumaN, lumaS), min(lumaE, lumaW)));
    float range = rangeMax - rangeMin;
    if (range < max(EDGE_THRESHOLD_MIN, rangeMax * EDGE_THRESHOLD)) {
        fragColor = center;
        return;
    }

    float lumaNE = lumaAt(texCoord + texel);
    float lumaSW = lumaAt(texCoord - texel);
    float lumaNW = lumaAt(texCoord + vec2(-texel.x, texel.y));
    float lumaSE = lumaAt(texCoord + vec2(texel.x, -texel.y));

    // Orientation from the second derivatives across rows and columns.
    float edgeHorizontal = abs(lumaNW + lumaSW - 2.0 * lumaW) + 2.0 * abs(lumaN + lumaS - 2.0 * lumaM)
        + abs(lumaNE + lumaSE - 2.0 * lumaE);
    float edgeVertical = abs(lumaNW + lumaNE - 2.0 * lumaN) + 2.0 * abs(lumaW + lumaE - 2.0 * lumaM)
        + abs(lumaSW + lumaSE - 2.0 * lumaS);
    bool horizontal = edgeHorizontal >= edgeVertical;

    // Sub-pixel blend amount: how far the pixel is from its neighbourhood's low-pass average.
    float average = (2.0 * (lumaN + lumaS + lumaE + lumaW) + lumaNE + lumaNW + lumaSE + lumaSW) / 12.0;
    float subpixel = clamp(abs(average - lumaM) / range, 0.0, 1.0);
    subpixel = subpixel * subpixel * (3.0 - 2.0 * subpixel);
    float subpixelOffset = subpixel * subpixel * SUBPIXEL_QUALITY;

    // Pick the side of the edge with the larger gradient.
    vec2 across = horizontal ? vec2(0.0, texel.y) : vec2(texel.x, 0.0);
    vec2 along = horizontal ? vec2(texel.x, 0.0) : vec2(0.0, texel.y);
    float lumaPositive = horizontal ? lumaN : lumaE;
    float lumaNegative = horizontal ? lumaS : lumaW;
    float gradientPositive = abs(lumaPositive - lumaM);
    float gradientNegative = abs(lumaNegative - lumaM);
    bool positive = gradientPositive >= gradientNegative;
    vec2 side = positive ? across : -across;
    float gradientScaled = 0.25 * max(gradientPositive, gradientNegative);
    float lumaEdge = 0.5 * (lumaM + (positive ? lumaPositive : lumaNegative));

    // Walk both ways along the edge until the luma leaves the edge's average.
    vec2 start = texCoord + 0.5 * side;
    vec2 endNegative = start - along * STEP_LENGTH[0];
    vec2 endPositive = start + along * STEP_LENGTH[0];
    float deltaNegative = lumaAt(endNegative) - lumaEdge;
    float deltaPositive = lumaAt(endPositive) - lumaEdge;
    bool doneNegative = abs(deltaNegative) >= gradientScaled;
    bool donePositive = abs(deltaPositive) >= gradientScaled;
    for (int i = 1; i < SEARCH_STEPS && !(doneNegative && donePositive); i++) {
        if (!doneNegative) {
            endNegative -= along * STEP_LENGTH[i];
            deltaNegative = lumaAt(endNegative) - lumaEdge;
            doneNegative = abs(deltaNegative) >= gradientScaled;
        }
        if (!donePositive) {
            endPositive += along * STEP_LENGTH[i];
            deltaPositive = lumaAt(endPositive) - lumaEdge;
            donePositive = abs(deltaPositive) >= gradientScaled;
        }
    }

    float distanceNegative = horizontal ? texCoord.x - endNegative.x : texCoord.y - endNegative.y;
    float distancePositive = horizontal ? endPositive.x - texCoord.x : endPositive.y - texCoord.y;
    bool nearerNegative = distanceNegative < distancePositive;
    float nearest = min(distanceNegative, distancePositive);
    // Only blend when the luma at the nearer end moves the other way from this pixel's, i.e. the
    // edge really ends there.
    bool centerBelow = lumaM < lumaEdge;
    bool goodSpan = ((nearerNegative ? deltaNegative : deltaPositive) < 0.0) != centerBelow;
    float edgeOffset = goodSpan ? 0.5 - nearest / (distanceNegative + distancePositive) : 0.0;
    float offset = max(edgeOffset, subpixelOffset);
    fragColor = vec4(textureLod(SceneSampler, texCoord + side * offset, 0.0).rgb, center.a);
}
