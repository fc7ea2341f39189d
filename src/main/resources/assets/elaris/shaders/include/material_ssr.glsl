// Screen-space reflections for captured PBR surfaces. The reflected view ray is traced in screen
// space (uv and window depth, in which a view-space line stays a line). With DepthLevels > 0 it is
// a hierarchical trace over the minimum-depth pyramid: cells the ray passes wholly in front of are
// skipped a level up, otherwise it descends, and level 0 tests the hit against a thickness.
// Without levels it is a linear march of TraceSteps samples refined by TraceRefinement bisection
// steps. Hits take the scene colour (faded at the screen border); misses take the sky: the
// SkyCache cube when bound (SSR_SKY_CACHE and HasSkyCache) or the SkyColor/GroundColor gradient.
// Output: rgb = reflected colour, a = 1 on reflecting surfaces, 0 elsewhere.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform sampler2D NormalSampler;
uniform sampler2D MaterialSampler;
#ifdef SSR_SKY_CACHE
// Bound by raw GL to unit 10 after apply (CubeSamplerBinding); not a JSON sampler.
uniform samplerCube SkyCache;
#endif
uniform mat4 Projection;
uniform mat4 InverseProjection;
uniform mat4 ViewMatrix;
uniform mat4 InverseView;
uniform vec2 SceneSize;
uniform int TraceSteps;
uniform int TraceRefinement;
uniform int DepthLevels;
uniform vec3 SkyColor;
uniform vec3 GroundColor;
uniform int Quality;
uniform int HasSkyCache;

in vec2 texCoord;
out vec4 fragColor;

vec3 toScreen(vec3 view) {
    vec4 clip = Projection * vec4(view, 1.0);
    return clip.xyz / clip.w * 0.5 + 0.5;
}

float sceneDepth(vec2 uv) {
    return texelFetch(DepthSampler, seTexel(uv, SceneSize), 0).r;
}

// A ray point behind the depth buffer counts as a hit only within this many view units of it.
bool withinThickness(vec3 point, float surfaceDepth, float extra) {
    if (surfaceDepth >= 1.0) return false;
    float surface = seLinearDepth(InverseProjection, point.xy, surfaceDepth);
    float ray = seLinearDepth(InverseProjection, point.xy, point.z);
    return ray - surface < 0.25 + 0.02 * surface + extra;
}

// Linear march from start to end with bisection; returns the hit in screen space, or z < 0.
vec3 marchLinear(vec3 start, vec3 end, float jitter) {
    int steps = max(TraceSteps, 1);
    // Begin a pixel and a half out, so the ray does not hit the pixel it leaves.
    start = mix(start, end, min(1.5 / max(length((end.xy - start.xy) * SceneSize), 1.0), 1.0));
    vec3 previous = start;
    for (int i = 1; i <= steps; i++) {
        vec3 point = mix(start, end, (float(i) - 1.0 + jitter) / float(steps));
        float surface = sceneDepth(point.xy);
        if (point.z > surface) {
            vec3 front = previous;
            vec3 back = point;
            for (int r = 0; r < TraceRefinement; r++) {
                vec3 middle = 0.5 * (front + back);
                if (middle.z > sceneDepth(middle.xy)) back = middle; else front = middle;
            }
            float stepLength = seLinearDepth(InverseProjection, point.xy, point.z)
                    - seLinearDepth(InverseProjection, previous.xy, previous.z);
            if (withinThickness(back, sceneDepth(back.xy), abs(stepLength))) return back;
        }
        previous = point;
    }
    return vec3(0.0, 0.0, -1.0);
}

// Hierarchical trace over pyramid levels 0..DepthLevels; returns the hit, or z < 0.
vec3 marchHierarchical(vec3 start, vec3 end, float jitter) {
    vec3 direction = end - start;
    float pixelT = 1.0 / max(length(direction.xy * SceneSize), 1.0);
    float t = (1.0 + jitter) * pixelT;
    int level = 0;
    for (int i = 0; i < TraceSteps && t < 1.0; i++) {
        vec3 point = start + direction * t;
        vec2 levelSize = vec2(textureSize(DepthSampler, level));
        vec2 cell = floor(point.xy * levelSize);
        vec2 boundary = (cell + step(0.0, direction.xy)) / levelSize;
        vec2 crossing = vec2(
                abs(direction.x) > 1.0e-7 ? (boundary.x - start.x) / direction.x : 2.0,
                abs(direction.y) > 1.0e-7 ? (boundary.y - start.y) / direction.y : 2.0);
        float exitT = min(min(crossing.x, crossing.y), 1.0);
        float cellDepth = texelFetch(DepthSampler, ivec2(cell), level).r;
        float exitDepth = start.z + direction.z * exitT;
        if (max(point.z, exitDepth) < cellDepth) {
            // In front of everything in this cell: skip it and try a coarser level.
            t = max(exitT, t) + 0.05 * pixelT;
            level = min(level + 1, DepthLevels);
        } else if (level > 0) {
            // Move up to the cell's nearest depth (nothing in the cell is hit before it) and refine.
            if (direction.z > 0.0 && point.z < cellDepth) t += (cellDepth - point.z) / direction.z;
            level--;
        } else {
            float hitT = direction.z > 0.0 && point.z < cellDepth ? t + (cellDepth - point.z) / direction.z : t;
            vec3 hit = start + direction * min(hitT, exitT);
            float stepDepth = abs(direction.z) * pixelT;
            if (withinThickness(hit, cellDepth, seLinearDepth(InverseProjection, hit.xy, min(hit.z + stepDepth, 0.9999999))
                    - seLinearDepth(InverseProjection, hit.xy, hit.z))) return hit;
            // Passing behind a surface: continue one pixel at a time.
            t = max(exitT, t) + 0.05 * pixelT;
        }
    }
    return vec3(0.0, 0.0, -1.0);
}

vec3 skyFallback(vec3 worldDirection, float roughness, vec2 exitUv, bool leftScreen) {
#ifdef SSR_SKY_CACHE
    if (HasSkyCache != 0) return textureLod(SkyCache, worldDirection, roughness * 6.0).rgb;
#else
    // With the Elaris sky drawn, on-screen sky matches the reflection cache, so a ray that leaves
    // the screen over sky takes the scene's sky colour there.
    if (HasSkyCache != 0 && leftScreen && sceneDepth(exitUv) >= 1.0) return textureLod(SceneSampler, exitUv, 0.0).rgb;
#endif
    return mix(GroundColor, SkyColor, smoothstep(-0.15, 0.15, worldDirection.y));
}

void main() {
    ivec2 pixel = seTexel(texCoord, SceneSize);
    vec2 uv = (vec2(pixel) + 0.5) / SceneSize;
    vec4 normalSample = texelFetch(NormalSampler, pixel, 0);
    vec4 material = texelFetch(MaterialSampler, pixel, 0);
    float depth = texelFetch(DepthSampler, pixel, 0).r;
    if (depth >= 1.0 || seReflectivity(normalSample, material) <= 0.0) {
        fragColor = vec4(0.0);
        return;
    }
    vec3 position = seViewPosition(InverseProjection, uv, depth);
    vec3 viewNormal = normalize(mat3(ViewMatrix) * normalSample.xyz);
    vec3 reflected = reflect(normalize(position), viewNormal);
    vec3 worldReflected = normalize(mat3(InverseView) * reflected);
    float roughness = seRoughness(material);

    // Trace length grows with the tier; the end is kept in front of the near plane.
    float maxLength = Quality <= 0 ? 48.0 : (Quality == 1 ? 96.0 : 192.0);
    float near = -seViewPosition(InverseProjection, vec2(0.5), 0.0).z;
    if (reflected.z > 1.0e-4) maxLength = min(maxLength, 0.99 * (-position.z - near) / reflected.z);
    vec3 start = vec3(uv, depth);
    vec3 end = toScreen(position + reflected * max(maxLength, 0.0));
    // Clip the screen-space segment to the screen.
    vec3 delta = end - start;
    float endT = 1.0;
    if (delta.x > 1.0e-7) endT = min(endT, (1.0 - start.x) / delta.x);
    if (delta.x < -1.0e-7) endT = min(endT, -start.x / delta.x);
    if (delta.y > 1.0e-7) endT = min(endT, (1.0 - start.y) / delta.y);
    if (delta.y < -1.0e-7) endT = min(endT, -start.y / delta.y);
    end = start + delta * max(endT, 0.0);
    bool leftScreen = endT < 1.0;

    float jitter = seNoise(gl_FragCoord.xy);
    vec3 hit = DepthLevels > 0 ? marchHierarchical(start, end, jitter) : marchLinear(start, end, jitter);
    vec3 color = skyFallback(worldReflected, roughness, end.xy, leftScreen);
    if (hit.z >= 0.0) {
        vec2 border = abs(hit.xy * 2.0 - 1.0);
        float confidence = 1.0 - smoothstep(0.85, 1.0, max(border.x, border.y));
        color = mix(color, textureLod(SceneSampler, hit.xy, 0.0).rgb, confidence);
    }
    fragColor = vec4(color, 1.0);
}
