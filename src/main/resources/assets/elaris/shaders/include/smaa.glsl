// SMAA 1x/T2x/4x (Jimenez et al., "SMAA: Enhanced Subpixel Morphological Antialiasing") shared by
// the edge, weight and blend programs. Written for GL's bottom-left origin: "up" is +y, so every
// vertical offset of the published technique (top-left origin) is mirrored here, and the edge
// texture holds (left edge, top edge) with top meaning the neighbour at +y.
//
// Lookup textures, as elaris:textures/antialiasing generates them:
//   smaa_area.png   160x560 RG: orthogonal areas in x 0..79 (5x5 tiles of 16x16, texel (i, j) is
//                   the area for distances (i*i, j*j)), diagonal areas in x 80..159 (4x4 tiles of
//                   20x20); subsample offset k occupies rows 80k..80k+79. PNG row 0 is texture row 0.
//   smaa_search.png 64x16 R: 127 * extra search length (0..2) for the last bilinear edge fetch,
//                   texel (32 e.r + 33 * rightSearch, 32 - 32 e.g).

uniform vec4 SmaaMetrics; // (1 / width, 1 / height, width, height)

#define SMAA_THRESHOLD 0.1
#define SMAA_LOCAL_CONTRAST_FACTOR 2.0
#define SMAA_MAX_SEARCH_STEPS 16
#define SMAA_MAX_SEARCH_STEPS_DIAG 8
#define SMAA_CORNER_ROUNDING 0.25
#define SMAA_AREA_MAX_DISTANCE 16.0
#define SMAA_AREA_MAX_DISTANCE_DIAG 20.0
#define SMAA_AREA_PIXEL_SIZE (vec2(1.0 / 160.0, 1.0 / 560.0))
#define SMAA_AREA_SUBTEX_SIZE (1.0 / 7.0)

float smaaLuma(vec3 color) {
    return dot(color, vec3(0.2126, 0.7152, 0.0722));
}

// ---- Diagonal search --------------------------------------------------------------------------

// Two edges read with one bilinear fetch a quarter texel to the right: red gives 0.25/1.0 and
// green 0.75/1.0 when set, which this turns back into 0/1.
vec2 smaaDecodeDiag(vec2 e) {
    e.r = e.r * abs(5.0 * e.r - 3.75);
    return round(e);
}

vec4 smaaDecodeDiag(vec4 e) {
    e.rb = e.rb * abs(5.0 * e.rb - 3.75);
    return round(e);
}

vec2 smaaSearchDiag1(sampler2D edges, vec2 uv, vec2 dir, out vec2 e) {
    vec4 coord = vec4(uv, -1.0, 1.0);
    e = vec2(0.0);
    while (coord.z < float(SMAA_MAX_SEARCH_STEPS_DIAG - 1) && coord.w > 0.9) {
        coord.xyz += vec3(SmaaMetrics.xy * dir, 1.0);
        e = textureLod(edges, coord.xy, 0.0).rg;
        coord.w = dot(e, vec2(0.5));
    }
    return coord.zw;
}

vec2 smaaSearchDiag2(sampler2D edges, vec2 uv, vec2 dir, out vec2 e) {
    vec4 coord = vec4(uv, -1.0, 1.0);
    coord.x += 0.25 * SmaaMetrics.x;
    e = vec2(0.0);
    while (coord.z < float(SMAA_MAX_SEARCH_STEPS_DIAG - 1) && coord.w > 0.9) {
        coord.xyz += vec3(SmaaMetrics.xy * dir, 1.0);
        e = smaaDecodeDiag(textureLod(edges, coord.xy, 0.0).rg);
        coord.w = dot(e, vec2(0.5));
    }
    return coord.zw;
}

vec2 smaaAreaDiag(sampler2D area, vec2 dist, vec2 e, float subsample) {
    vec2 uv = SMAA_AREA_MAX_DISTANCE_DIAG * e + dist;
    uv = SMAA_AREA_PIXEL_SIZE * uv + 0.5 * SMAA_AREA_PIXEL_SIZE;
    uv.x += 0.5;
    uv.y += SMAA_AREA_SUBTEX_SIZE * subsample;
    return textureLod(area, uv, 0.0).rg;
}

// Weights of the two diagonals through this pixel ("/" then "\" on screen); zero when none is
// longer than three pixels.
vec2 smaaDiagWeights(sampler2D edges, sampler2D area, vec2 uv, vec2 e, vec4 subsample) {
    vec2 weights = vec2(0.0);
    vec4 d;
    vec2 end;
    if (e.r > 0.0) {
        d.xz = smaaSearchDiag1(edges, uv, vec2(-1.0, -1.0), end);
        d.x += float(end.y > 0.9);
    } else {
        d.xz = vec2(0.0);
    }
    d.yw = smaaSearchDiag1(edges, uv, vec2(1.0, 1.0), end);
    if (d.x + d.y > 2.0) {
        vec4 coords = vec4(-d.x + 0.25, -d.x, d.y, d.y + 0.25) * SmaaMetrics.xyxy + uv.xyxy;
        vec4 c;
        c.xy = textureLodOffset(edges, coords.xy, 0.0, ivec2(-1, 0)).rg;
        c.zw = textureLodOffset(edges, coords.zw, 0.0, ivec2(1, 0)).rg;
        c.yxwz = smaaDecodeDiag(c.xyzw);
        vec2 crossing = 2.0 * c.xz + c.yw;
        // An end that was not found has no known crossing edge.
        crossing *= 1.0 - step(0.9, d.zw);
        weights += smaaAreaDiag(area, d.xy, crossing, subsample.z);
    }

    d.xz = smaaSearchDiag2(edges, uv, vec2(-1.0, 1.0), end);
    if (textureLodOffset(edges, uv, 0.0, ivec2(1, 0)).r > 0.0) {
        d.yw = smaaSearchDiag2(edges, uv, vec2(1.0, -1.0), end);
        d.y += float(end.y > 0.9);
    } else {
        d.yw = vec2(0.0);
    }
    if (d.x + d.y > 2.0) {
        vec4 coords = vec4(-d.x, d.x, d.y, -d.y) * SmaaMetrics.xyxy + uv.xyxy;
        vec4 c;
        c.x = textureLodOffset(edges, coords.xy, 0.0, ivec2(-1, 0)).g;
        c.y = textureLodOffset(edges, coords.xy, 0.0, ivec2(0, 1)).r;
        c.zw = textureLodOffset(edges, coords.zw, 0.0, ivec2(1, 0)).gr;
        vec2 crossing = 2.0 * c.xz + c.yw;
        crossing *= 1.0 - step(0.9, d.zw);
        weights += smaaAreaDiag(area, d.xy, crossing, subsample.w).gr;
    }
    return weights;
}

// ---- Horizontal / vertical search -------------------------------------------------------------

// Extra length (0, 1 or 2 pixels) the last fetch of a search covered; e is that bilinear fetch.
float smaaSearchLength(sampler2D search, vec2 e, bool right) {
    ivec2 texel = ivec2(round(32.0 * e.r) + (right ? 33.0 : 0.0), 32.0 - round(32.0 * e.g));
    if (texel.x > 63 || texel.y < 0 || texel.y > 15) return 0.0;
    return round(texelFetch(search, texel, 0).r * (255.0 / 127.0));
}

// The searches step two pixels per fetch: each bilinear fetch, offset (-0.25, +0.125) texels,
// reads four edges at once, and the search texture resolves the last one.
float smaaSearchXLeft(sampler2D edges, sampler2D search, vec2 uv, float end) {
    vec2 e = vec2(0.0, 1.0);
    while (uv.x > end && e.g > 0.8281 && e.r == 0.0) {
        e = textureLod(edges, uv, 0.0).rg;
        uv.x -= 2.0 * SmaaMetrics.x;
    }
    float offset = 3.25 - smaaSearchLength(search, e, false);
    return uv.x + offset * SmaaMetrics.x;
}

float smaaSearchXRight(sampler2D edges, sampler2D search, vec2 uv, float end) {
    vec2 e = vec2(0.0, 1.0);
    while (uv.x < end && e.g > 0.8281 && e.r == 0.0) {
        e = textureLod(edges, uv, 0.0).rg;
        uv.x += 2.0 * SmaaMetrics.x;
    }
    float offset = 3.25 - smaaSearchLength(search, e, true);
    return uv.x - offset * SmaaMetrics.x;
}

float smaaSearchYUp(sampler2D edges, sampler2D search, vec2 uv, float end) {
    vec2 e = vec2(1.0, 0.0);
    while (uv.y < end && e.r > 0.8281 && e.g == 0.0) {
        e = textureLod(edges, uv, 0.0).rg;
        uv.y += 2.0 * SmaaMetrics.y;
    }
    float offset = 3.25 - smaaSearchLength(search, e.gr, false);
    return uv.y - offset * SmaaMetrics.y;
}

float smaaSearchYDown(sampler2D edges, sampler2D search, vec2 uv, float end) {
    vec2 e = vec2(1.0, 0.0);
    while (uv.y > end && e.r > 0.8281 && e.g == 0.0) {
        e = textureLod(edges, uv, 0.0).rg;
        uv.y -= 2.0 * SmaaMetrics.y;
    }
    float offset = 3.25 - smaaSearchLength(search, e.gr, true);
    return uv.y + offset * SmaaMetrics.y;
}

// Area for a line with the given (square-rooted) distances to its ends and crossing edges e1, e2
// (each 0, 0.25, 0.75 or 1 from a fetch a quarter texel across the line).
vec2 smaaArea(sampler2D area, vec2 sqrtDist, float e1, float e2, float subsample) {
    vec2 uv = SMAA_AREA_MAX_DISTANCE * round(4.0 * vec2(e1, e2)) + sqrtDist;
    uv = SMAA_AREA_PIXEL_SIZE * uv + 0.5 * SMAA_AREA_PIXEL_SIZE;
    uv.y += SMAA_AREA_SUBTEX_SIZE * subsample;
    return textureLod(area, uv, 0.0).rg;
}

// ---- Corner rounding --------------------------------------------------------------------------

void smaaHorizontalCorners(sampler2D edges, inout vec2 weights, vec2 uv, vec2 d) {
    vec4 coords = vec4(d.x, 0.0, d.y, 0.0) * SmaaMetrics.xyxy + uv.xyxy;
    vec2 leftRight = step(abs(d.xy), abs(d.yx));
    vec2 rounding = (1.0 - SMAA_CORNER_ROUNDING) * leftRight / (leftRight.x + leftRight.y);
    vec2 factor = vec2(1.0);
    factor.x -= rounding.x * textureLodOffset(edges, coords.xy, 0.0, ivec2(0, -1)).r;
    factor.x -= rounding.y * textureLodOffset(edges, coords.zw, 0.0, ivec2(1, -1)).r;
    factor.y -= rounding.x * textureLodOffset(edges, coords.xy, 0.0, ivec2(0, 2)).r;
    factor.y -= rounding.y * textureLodOffset(edges, coords.zw, 0.0, ivec2(1, 2)).r;
    weights *= clamp(factor, 0.0, 1.0);
}

void smaaVerticalCorners(sampler2D edges, inout vec2 weights, vec2 uv, vec2 d) {
    vec4 coords = vec4(0.0, d.x, 0.0, d.y) * SmaaMetrics.xyxy + uv.xyxy;
    vec2 leftRight = step(abs(d.xy), abs(d.yx));
    vec2 rounding = (1.0 - SMAA_CORNER_ROUNDING) * leftRight / (leftRight.x + leftRight.y);
    vec2 factor = vec2(1.0);
    factor.x -= rounding.x * textureLodOffset(edges, coords.xy, 0.0, ivec2(1, 0)).g;
    factor.x -= rounding.y * textureLodOffset(edges, coords.zw, 0.0, ivec2(1, -1)).g;
    factor.y -= rounding.x * textureLodOffset(edges, coords.xy, 0.0, ivec2(-2, 0)).g;
    factor.y -= rounding.y * textureLodOffset(edges, coords.zw, 0.0, ivec2(-2, -1)).g;
    weights *= clamp(factor, 0.0, 1.0);
}

// ---- Blending weights -------------------------------------------------------------------------

// offsets: the search starts and ends aa_smaa_weights.vsh computes. Returns, for this pixel's top
// edge, (share this pixel takes from above, share the pixel above takes from this one) in rg and
// the same for its left edge in ba. subsample: area-texture slices (vertical, horizontal, the two
// diagonals), all 0 for SMAA 1x.
vec4 smaaBlendingWeights(vec2 uv, vec2 pixCoord, vec4 offsets[3], sampler2D edges, sampler2D area,
                         sampler2D search, vec4 subsample) {
    vec4 weights = vec4(0.0);
    vec2 e = textureLod(edges, uv, 0.0).rg;

    if (e.g > 0.0) {
        // Diagonals take priority; a pixel on one skips the orthogonal searches.
        weights.rg = smaaDiagWeights(edges, area, uv, e, subsample);
        if (weights.r == -weights.g) {
            vec2 d;
            vec2 coords;
            coords.x = smaaSearchXLeft(edges, search, offsets[0].xy, offsets[2].x);
            coords.y = offsets[1].y; // a quarter texel above the line, to tell crossing edges apart
            d.x = coords.x;
            float e1 = textureLod(edges, coords, 0.0).r;
            coords.x = smaaSearchXRight(edges, search, offsets[0].zw, offsets[2].y);
            d.y = coords.x;
            d = d * SmaaMetrics.z - pixCoord.x;
            float e2 = textureLodOffset(edges, coords, 0.0, ivec2(1, 0)).r;
            weights.rg = smaaArea(area, sqrt(abs(d)), e1, e2, subsample.y);
            smaaHorizontalCorners(edges, weights.rg, uv, d);
        } else {
            e.r = 0.0;
        }
    }

    if (e.r > 0.0) {
        vec2 d;
        vec2 coords;
        coords.y = smaaSearchYUp(edges, search, offsets[1].xy, offsets[2].z);
        coords.x = offsets[0].x; // a quarter texel left of the line
        d.x = coords.y;
        float e1 = textureLod(edges, coords, 0.0).g;
        coords.y = smaaSearchYDown(edges, search, offsets[1].zw, offsets[2].w);
        d.y = coords.y;
        d = d * SmaaMetrics.w - pixCoord.y;
        float e2 = textureLodOffset(edges, coords, 0.0, ivec2(0, -1)).g;
        weights.ba = smaaArea(area, sqrt(abs(d)), e1, e2, subsample.x);
        smaaVerticalCorners(edges, weights.ba, uv, d);
    }
    return weights;
}
