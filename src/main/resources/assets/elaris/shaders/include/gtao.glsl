// Ground-truth ambient occlusion (horizon-based, after Jimenez et al. 2016) from the depth pyramid.
// For each of Directions screen-space slices the highest horizon on both sides of the pixel is
// searched over Steps samples within Radius (view units); the visible arc between the horizons,
// weighted by the projected normal, gives the slice's visibility. Coarser pyramid levels serve the
// far samples. Output: r = visibility, gb = octahedral view-space bent normal (visible surfaces
// face the camera, so filtering never crosses the encoding's fold), a = linear depth.
// GTAO_POSITION_DEPTH also writes the linear depth of the sampled pixel as PositionDepth (location 1).

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;
uniform mat4 Projection;
uniform vec2 SourceSize;
uniform int Directions;
uniform int Steps;
uniform int Temporal;
uniform int FrameIndex;
uniform float Radius;

in vec2 texCoord;
layout(location = 0) out vec4 fragColor;
#ifdef GTAO_POSITION_DEPTH
layout(location = 1) out float PositionDepth;
#endif

vec3 viewAtTexel(ivec2 texel) {
    texel = clamp(texel, ivec2(0), ivec2(SourceSize) - 1);
    return seViewPosition(InverseProjection, (vec2(texel) + 0.5) / SourceSize, texelFetch(DepthSampler, texel, 0).r);
}

void main() {
    ivec2 pixel = seTexel(texCoord, SourceSize);
    vec2 uv = (vec2(pixel) + 0.5) / SourceSize;
    float depth = texelFetch(DepthSampler, pixel, 0).r;
    vec3 position = seViewPosition(InverseProjection, uv, depth);
#ifdef GTAO_POSITION_DEPTH
    PositionDepth = -position.z;
#endif
    if (depth >= 1.0) {
        fragColor = vec4(1.0, seOctEncode(vec3(0.0, 0.0, 1.0)), -position.z);
        return;
    }

    // Normal from the neighbours with the smaller depth step on each axis, so edges stay sharp.
    vec3 left = viewAtTexel(pixel - ivec2(1, 0)), right = viewAtTexel(pixel + ivec2(1, 0));
    vec3 down = viewAtTexel(pixel - ivec2(0, 1)), up = viewAtTexel(pixel + ivec2(0, 1));
    vec3 dx = abs(right.z - position.z) < abs(position.z - left.z) ? right - position : position - left;
    vec3 dy = abs(up.z - position.z) < abs(position.z - down.z) ? up - position : position - down;
    vec3 viewDir = normalize(-position);
    vec3 normal = normalize(cross(dx, dy));
    if (dot(normal, viewDir) < 0.0) normal = -normal;

    // Radius projected to uv at this depth, capped at a quarter of the screen height.
    vec2 radiusUv = Radius * 0.5 * vec2(Projection[0][0], Projection[1][1]) / max(-position.z, 1.0e-4);
    radiusUv *= min(1.0, 0.25 / max(radiusUv.y, 1.0e-6));
    float radiusPixels = radiusUv.y * SourceSize.y;
    if (radiusPixels < 1.0) {
        fragColor = vec4(1.0, seOctEncode(normal), -position.z);
        return;
    }

    // The pattern moves each frame only when the result is accumulated over time.
    vec2 noisePixel = gl_FragCoord.xy + float(Temporal * (FrameIndex & 63)) * 5.588238;
    float sliceNoise = seNoise(noisePixel);
    float stepNoise = seNoise(noisePixel.yx + 23.0);
    int sliceCount = max(Directions, 1);
    int stepCount = max(Steps, 1);
    // Samples fade out over the outer 60 % of the radius.
    float falloffRange = 0.6 * Radius;
    float falloffMul = -1.0 / falloffRange;
    float falloffAdd = (Radius - falloffRange) / falloffRange + 1.0;
    float minStep = 1.5 / radiusPixels;

    float visibility = 0.0;
    vec3 bent = vec3(0.0);
    for (int slice = 0; slice < sliceCount; slice++) {
        float phi = (float(slice) + sliceNoise) * SE_PI / float(sliceCount);
        vec2 omega = vec2(cos(phi), sin(phi));
        vec3 direction = vec3(omega, 0.0);
        vec3 orthoDirection = direction - dot(direction, viewDir) * viewDir;
        vec3 axis = normalize(cross(orthoDirection, viewDir));
        vec3 projectedNormal = normal - axis * dot(normal, axis);
        float projectedLength = length(projectedNormal);
        float cosN = clamp(dot(projectedNormal, viewDir) / max(projectedLength, 1.0e-4), 0.0, 1.0);
        float n = sign(dot(orthoDirection, projectedNormal)) * acos(cosN);
        // Side 0 runs along +omega, side 1 along -omega; both start at the tangent-plane horizon.
        float lowCos0 = cos(n + 0.5 * SE_PI);
        float lowCos1 = cos(n - 0.5 * SE_PI);
        float horizonCos0 = lowCos0;
        float horizonCos1 = lowCos1;
        for (int s = 0; s < stepCount; s++) {
            float t = (float(s) + stepNoise) / float(stepCount);
            t = minStep + t * t * (1.0 - minStep);
            vec2 offset = omega * radiusUv * t;
            float lod = clamp(log2(length(offset * SourceSize)) - 3.3, 0.0, 5.0);
            vec2 uv0 = uv + offset;
            vec2 uv1 = uv - offset;
            vec3 delta0 = seViewPosition(InverseProjection, uv0, textureLod(DepthSampler, uv0, lod).r) - position;
            vec3 delta1 = seViewPosition(InverseProjection, uv1, textureLod(DepthSampler, uv1, lod).r) - position;
            float length0 = max(length(delta0), 1.0e-4);
            float length1 = max(length(delta1), 1.0e-4);
            float weight0 = seInside(uv0) ? clamp(length0 * falloffMul + falloffAdd, 0.0, 1.0) : 0.0;
            float weight1 = seInside(uv1) ? clamp(length1 * falloffMul + falloffAdd, 0.0, 1.0) : 0.0;
            horizonCos0 = max(horizonCos0, mix(lowCos0, dot(delta0 / length0, viewDir), weight0));
            horizonCos1 = max(horizonCos1, mix(lowCos1, dot(delta1 / length1, viewDir), weight1));
        }
        float h0 = -acos(clamp(horizonCos1, -1.0, 1.0));
        float h1 = acos(clamp(horizonCos0, -1.0, 1.0));
        h0 = n + clamp(h0 - n, -0.5 * SE_PI, 0.5 * SE_PI);
        h1 = n + clamp(h1 - n, -0.5 * SE_PI, 0.5 * SE_PI);
        float arc0 = (cosN + 2.0 * h0 * sin(n) - cos(2.0 * h0 - n)) * 0.25;
        float arc1 = (cosN + 2.0 * h1 * sin(n) - cos(2.0 * h1 - n)) * 0.25;
        visibility += projectedLength * (arc0 + arc1);
        // The slice's bent direction lies halfway between its two horizons.
        float bentAngle = 0.5 * (h0 + h1);
        vec3 orthoUnit = orthoDirection / max(length(orthoDirection), 1.0e-4);
        bent += (viewDir * cos(bentAngle) + orthoUnit * sin(bentAngle)) * projectedLength;
    }
    visibility = clamp(visibility / float(sliceCount), 0.0, 1.0);
    bent = dot(bent, bent) > 1.0e-8 ? normalize(bent) : normal;
    fragColor = vec4(visibility, seOctEncode(bent), -position.z);
}
