// Helpers shared by the screen-space effect programs (depth pyramid, GTAO, SSR, composite).
// Depth is GL window depth in [0, 1] (1 = sky); view space looks down -z; uv (0,0) is bottom-left.
// "World" means the camera-relative world axes that InverseView maps view space onto.
//
// Surface buffers captured by the terrain shader (MaterialSurfaceBuffer, cleared to 0 each frame):
//   NormalSampler   (ElarisSurfaceNormal, RGBA16F): xyz = world-space unit normal, w = 1 where written.
//   MaterialSampler (ElarisSurfaceReflection, RGBA8): the LabPBR specular texel: r = perceptual
//                   smoothness, g = reflectance (F0 below 230/255, metal at or above), b = porosity.

const float SE_PI = 3.14159265;

vec3 seViewPosition(mat4 inverseProjection, vec2 uv, float depth) {
    vec4 position = inverseProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return position.xyz / position.w;
}

// The view ray through uv towards the far plane, undivided so that it points forwards through an
// oblique projection too.
vec3 seViewRay(mat4 inverseProjection, vec2 uv) {
    return (inverseProjection * vec4(uv * 2.0 - 1.0, 1.0, 1.0)).xyz;
}

// Positive distance along the view axis.
float seLinearDepth(mat4 inverseProjection, vec2 uv, float depth) {
    return -seViewPosition(inverseProjection, uv, depth).z;
}

// The view-space point on the ray through uv at the given linear depth.
vec3 seViewAtLinear(mat4 inverseProjection, vec2 uv, float linearDepth) {
    vec3 ray = seViewPosition(inverseProjection, uv, 0.5);
    return ray * (linearDepth / max(-ray.z, 1.0e-6));
}

// Texel of a full-size texture that covers uv.
ivec2 seTexel(vec2 uv, vec2 size) {
    return clamp(ivec2(uv * size), ivec2(0), ivec2(size) - 1);
}

bool seInside(vec2 uv) {
    return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)));
}

// Interleaved gradient noise in [0, 1).
float seNoise(vec2 pixel) {
    return fract(52.9829189 * fract(dot(pixel, vec2(0.06711056, 0.00583715))));
}

vec2 seSignNotZero(vec2 v) {
    return vec2(v.x >= 0.0 ? 1.0 : -1.0, v.y >= 0.0 ? 1.0 : -1.0);
}

// Octahedral encoding of a unit vector into [-1, 1]^2.
vec2 seOctEncode(vec3 n) {
    n /= abs(n.x) + abs(n.y) + abs(n.z);
    return n.z >= 0.0 ? n.xy : (1.0 - abs(n.yx)) * seSignNotZero(n.xy);
}

vec3 seOctDecode(vec2 e) {
    vec3 n = vec3(e, 1.0 - abs(e.x) - abs(e.y));
    if (n.z < 0.0) n.xy = (1.0 - abs(n.yx)) * seSignNotZero(n.xy);
    return normalize(n);
}

// How strongly a captured surface takes screen-space reflections: 0 for unwritten or rough surfaces.
float seReflectivity(vec4 normal, vec4 material) {
    return normal.a > 0.5 ? smoothstep(0.35, 0.6, material.r) : 0.0;
}

float seRoughness(vec4 material) {
    float rough = 1.0 - material.r;
    return rough * rough;
}

// Specular colour at normal incidence: the LabPBR reflectance, or the surface colour for metals.
vec3 seF0(vec4 material, vec3 surfaceColor) {
    return material.g >= 229.5 / 255.0 ? surfaceColor : vec3(material.g);
}

// Per-pixel surface description compared across frames by the reflection history:
// world normal and smoothness, zero where nothing was captured.
vec4 seSurfaceMetadata(vec4 normal, vec4 material) {
    return normal.a > 0.5 ? vec4(normalize(normal.xyz), material.r) : vec4(0.0);
}
