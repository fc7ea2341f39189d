#version 330 core
// Edge-adaptive spatial upscale in the manner of EASU. Twelve source texels around the output
// position feed an approximate Lanczos-2 kernel that is stretched along the local edge and
// narrowed across it, so edges stay sharp without stair steps. The result is clamped to the four
// nearest texels to avoid ringing. EssMode 0 falls back to plain bilinear.

uniform sampler2D SceneSampler;

// 1 / source size.
uniform vec2 SourceTexelSize;
// 0..1; higher values give more weight to the edge-aligned kernel.
uniform float EssSharpness;
uniform int EssMode;

in vec2 texCoord;

out vec4 fragColor;

ivec2 sourceMax;

vec3 fetch(ivec2 texel) {
    return texelFetch(SceneSampler, clamp(texel, ivec2(0), sourceMax), 0).rgb;
}

// Luma times two, as a cheap weighted sum.
float luma2(vec3 c) {
    return c.b * 0.5 + (c.r * 0.5 + c.g);
}

// Adds the gradient direction and edge length around one of the four centre texels (c), from its
// left (b), right (d), upper (a) and lower (e) neighbours, weighted by w.
void accumulate(inout vec2 direction, inout float len, float w, float a, float b, float c, float d, float e) {
    float dc = d - c;
    float cb = c - b;
    float lengthX = max(abs(dc), abs(cb));
    lengthX = lengthX > 0.0 ? 1.0 / lengthX : 0.0;
    float directionX = d - b;
    direction.x += directionX * w;
    lengthX = clamp(abs(directionX) * lengthX, 0.0, 1.0);
    len += lengthX * lengthX * w;

    float ec = e - c;
    float ca = c - a;
    float lengthY = max(abs(ec), abs(ca));
    lengthY = lengthY > 0.0 ? 1.0 / lengthY : 0.0;
    float directionY = e - a;
    direction.y += directionY * w;
    lengthY = clamp(abs(directionY) * lengthY, 0.0, 1.0);
    len += lengthY * lengthY * w;
}

void tap(inout vec3 color, inout float weight, vec2 offset, vec2 direction, vec2 stretch, float lobe, float clip, vec3 sampleColor) {
    // Rotate into the edge frame and scale: along the edge the kernel is wider.
    vec2 v = vec2(offset.x * direction.x + offset.y * direction.y, offset.x * -direction.y + offset.y * direction.x);
    v *= stretch;
    float d2 = min(dot(v, v), clip);
    // Lanczos-2 approximated as (25/16 (2/5 x^2 - 1)^2 - (25/16 - 1)) * (lobe x^2 - 1)^2.
    float base = 2.0 / 5.0 * d2 - 1.0;
    float window = lobe * d2 - 1.0;
    base *= base;
    window *= window;
    base = 25.0 / 16.0 * base - (25.0 / 16.0 - 1.0);
    float w = base * window;
    color += sampleColor * w;
    weight += w;
}

void main() {
    if (EssMode == 0) {
        fragColor = vec4(texture(SceneSampler, texCoord).rgb, 1.0);
        return;
    }
    sourceMax = ivec2(1.0 / SourceTexelSize + 0.5) - 1;
    vec2 position = texCoord / SourceTexelSize - 0.5;
    ivec2 origin = ivec2(floor(position));
    vec2 pp = position - vec2(origin);

    // Layout (f g j k are the 2x2 around the position):
    //      b c
    //    e f g h
    //    i j k l
    //      n o
    vec3 b = fetch(origin + ivec2(0, -1));
    vec3 c = fetch(origin + ivec2(1, -1));
    vec3 e = fetch(origin + ivec2(-1, 0));
    vec3 f = fetch(origin);
    vec3 g = fetch(origin + ivec2(1, 0));
    vec3 h = fetch(origin + ivec2(2, 0));
    vec3 i = fetch(origin + ivec2(-1, 1));
    vec3 j = fetch(origin + ivec2(0, 1));
    vec3 k = fetch(origin + ivec2(1, 1));
    vec3 l = fetch(origin + ivec2(2, 1));
    vec3 n = fetch(origin + ivec2(0, 2));
    vec3 o = fetch(origin + ivec2(1, 2));

    float bL = luma2(b), cL = luma2(c), eL = luma2(e), fL = luma2(f), gL = luma2(g), hL = luma2(h);
    float iL = luma2(i), jL = luma2(j), kL = luma2(k), lL = luma2(l), nL = luma2(n), oL = luma2(o);

    // Edge direction and length, bilinearly weighted over the four centre texels.
    vec2 direction = vec2(0.0);
    float len = 0.0;
    accumulate(direction, len, (1.0 - pp.x) * (1.0 - pp.y), bL, eL, fL, gL, jL);
    accumulate(direction, len, pp.x * (1.0 - pp.y), cL, fL, gL, hL, kL);
    accumulate(direction, len, (1.0 - pp.x) * pp.y, fL, iL, jL, kL, nL);
    accumulate(direction, len, pp.x * pp.y, gL, jL, kL, lL, oL);

    float directionLength2 = dot(direction, direction);
    if (directionLength2 < 1.0 / 32768.0) {
        direction = vec2(1.0, 0.0);
    } else {
        direction *= inversesqrt(directionLength2);
    }
    len = clamp(len * 0.5 * (1.0 + 0.5 * EssSharpness), 0.0, 1.0);
    len *= len;
    // Diagonal edges stretch further than axis-aligned ones.
    float stretch = dot(direction, direction) / max(abs(direction.x), abs(direction.y));
    vec2 stretchAxes = vec2(1.0 + (stretch - 1.0) * len, 1.0 - 0.5 * len);
    // Negative lobe from 1/2 (no edge) down to 0.21 (strong edge).
    float lobe = 0.5 + ((1.0 / 4.0 - 0.04) - 0.5) * len;
    float clip = 1.0 / lobe;

    vec3 color = vec3(0.0);
    float weight = 0.0;
    tap(color, weight, vec2(0.0, -1.0) - pp, direction, stretchAxes, lobe, clip, b);
    tap(color, weight, vec2(1.0, -1.0) - pp, direction, stretchAxes, lobe, clip, c);
    tap(color, weight, vec2(-1.0, 1.0) - pp, direction, stretchAxes, lobe, clip, i);
    tap(color, weight, vec2(0.0, 1.0) - pp, direction, stretchAxes, lobe, clip, j);
    tap(color, weight, vec2(0.0, 0.0) - pp, direction, stretchAxes, lobe, clip, f);
    tap(color, weight, vec2(-1.0, 0.0) - pp, direction, stretchAxes, lobe, clip, e);
    tap(color, weight, vec2(1.0, 1.0) - pp, direction, stretchAxes, lobe, clip, k);
    tap(color, weight, vec2(2.0, 1.0) - pp, direction, stretchAxes, lobe, clip, l);
    tap(color, weight, vec2(2.0, 0.0) - pp, direction, stretchAxes, lobe, clip, h);
    tap(color, weight, vec2(1.0, 0.0) - pp, direction, stretchAxes, lobe, clip, g);
    tap(color, weight, vec2(1.0, 2.0) - pp, direction, stretchAxes, lobe, clip, o);
    tap(color, weight, vec2(0.0, 2.0) - pp, direction, stretchAxes, lobe, clip, n);

    vec3 low = min(min(f, g), min(j, k));
    vec3 high = max(max(f, g), max(j, k));
    vec3 result = weight > 0.0 ? color / weight : f;
    fragColor = vec4(clamp(result, low, high), 1.0);
}
