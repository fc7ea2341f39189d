// Shared by the atmosphere programs: the inputs AtmosphereLuts.configure sets, the planet's
// atmosphere (units: km), the lookup-table layout, the height fog model and the effects format.

#moj_import <elaris:screen_effects.glsl>

uniform int AtmosphereQuality;          // 0 MINIMUM, 1 MEDIUM, 2 HIGH; the LUTs exist only at 2
uniform float AtmosphereHeight;         // camera height, world y in blocks
uniform float AtmosphereRain;           // rain level 0..1
uniform sampler2D TransmittanceLut;     // 256x64: u = cos sun zenith, v = altitude
uniform sampler2D MultipleScatteringLut; // 32x32: same layout

const float PI = 3.14159265;
const float PLANET_RADIUS = 6360.0;
const float ATMOSPHERE_RADIUS = 6460.0;
const vec3 RAYLEIGH_SCATTERING = vec3(5.802, 13.558, 33.1) * 1e-3;
const float RAYLEIGH_HEIGHT = 8.0;
const float MIE_SCATTERING = 3.996e-3;
const float MIE_EXTINCTION = 4.40e-3;
const float MIE_HEIGHT = 1.2;
const vec3 OZONE_ABSORPTION = vec3(0.650, 1.881, 0.085) * 1e-3;

// Fog in world blocks: densest at sea level, thinning upwards with this scale height.
const float FOG_BASE_Y = 62.0;
const float FOG_SCALE_HEIGHT = 40.0;

vec3 atmosphereScattering(float altitude) {
    return RAYLEIGH_SCATTERING * exp(-altitude / RAYLEIGH_HEIGHT) + MIE_SCATTERING * exp(-altitude / MIE_HEIGHT);
}

vec3 atmosphereExtinction(float altitude) {
    float ozone = max(0.0, 1.0 - abs(altitude - 25.0) / 15.0);
    return RAYLEIGH_SCATTERING * exp(-altitude / RAYLEIGH_HEIGHT) + MIE_EXTINCTION * exp(-altitude / MIE_HEIGHT)
            + OZONE_ABSORPTION * ozone;
}

// Distance from radius r along a ray with cosine mu to the top of the atmosphere.
float atmosphereDistanceToTop(float r, float mu) {
    return max(0.0, -r * mu + sqrt(max(0.0, r * r * (mu * mu - 1.0) + ATMOSPHERE_RADIUS * ATMOSPHERE_RADIUS)));
}

bool atmosphereHitsGround(float r, float mu) {
    return mu < 0.0 && r * r * (mu * mu - 1.0) + PLANET_RADIUS * PLANET_RADIUS >= 0.0;
}

// Distance from radius r along a ray with cosine mu to the ground, or to the top of the atmosphere
// when it misses the ground.
float atmosphereRayLength(float r, float mu) {
    return atmosphereHitsGround(r, mu)
            ? -r * mu - sqrt(max(0.0, r * r * (mu * mu - 1.0) + PLANET_RADIUS * PLANET_RADIUS))
            : atmosphereDistanceToTop(r, mu);
}

// Both LUTs: u = cos of the sun's zenith angle mapped to 0..1, v = altitude over the atmosphere.
vec2 atmosphereLutUv(float mu, float altitude) {
    return vec2(clamp(mu * 0.5 + 0.5, 0.0, 1.0), clamp(altitude / (ATMOSPHERE_RADIUS - PLANET_RADIUS), 0.0, 1.0));
}

// The camera's altitude in km for the LUTs: one block is one metre above sea level.
float atmosphereAltitude() {
    return max(AtmosphereHeight - FOG_BASE_Y, 0.0) * 0.001;
}

// Sunlight reaching the ground without the LUT: zenith optical depth times an air-mass estimate,
// faded out as the sun sets.
vec3 atmosphereSunTransmittance(float mu) {
    float airMass = 1.0 / (max(mu, 0.0) + 0.025 * exp(-11.0 * max(mu, 0.0)));
    vec3 depth = RAYLEIGH_SCATTERING * RAYLEIGH_HEIGHT + MIE_EXTINCTION * MIE_HEIGHT + OZONE_ABSORPTION * 15.0;
    return exp(-depth * airMass) * smoothstep(-0.08, 0.02, mu);
}

float atmosphereRayleighPhase(float cosTheta) {
    return 3.0 / (16.0 * PI) * (1.0 + cosTheta * cosTheta);
}

// Henyey-Greenstein, normalised over the sphere.
float atmosphereMiePhase(float cosTheta, float g) {
    float denom = 1.0 + g * g - 2.0 * g * cosTheta;
    return (1.0 - g * g) / (4.0 * PI * denom * sqrt(denom));
}

// Fog extinction per block at world height y, at full intensity, for a fog reference distance.
float fogDensity(float y, float fogDistance) {
    float base = (1.2 + 2.5 * AtmosphereRain) / max(fogDistance, 1.0);
    return base * exp(-clamp(y - FOG_BASE_Y, -20.0, 400.0) / FOG_SCALE_HEIGHT);
}

// The height fog along a world direction (dirY = its y) over length blocks, as a fraction of what
// it would be at the density where the ray starts.
float fogPathIntegral(float dirY, float length) {
    // Bounded, so a long ray far below the fog base cannot grow without limit.
    float k = max(dirY * length / FOG_SCALE_HEIGHT, -8.0);
    return abs(k) < 1e-4 ? 1.0 : (1.0 - exp(-k)) / k;
}

// Optical depth of the height fog from the camera along a world direction (dirY = its y) for
// length blocks, integrated in closed form.
float fogOpticalDepth(float cameraY, float dirY, float length, float fogDistance) {
    return fogDensity(cameraY, fogDistance) * length * fogPathIntegral(dirY, length);
}

// The effects format shared by every pass that composites the atmosphere effects: rgb is light
// added (premultiplied), a is how much of the scene it hides.
vec3 elarisCompositeEffects(vec3 scene, vec4 effects) {
    return scene * (1.0 - clamp(effects.a, 0.0, 1.0)) + effects.rgb;
}

// 1 where the sky shows at uv (nothing drawn in front of the far plane), 0 elsewhere or off screen.
float elarisSkyMask(sampler2D depth, vec2 uv) {
    if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) return 0.0;
    return texture(depth, uv).r >= 0.99999 ? 1.0 : 0.0;
}

// Light shafts: the sky seen along the line from uv to the sun's screen position, decaying with
// distance along it, so terrain in front of the sun casts visible shadows through the haze.
float elarisGodRays(sampler2D depth, vec2 uv, vec2 sun, float aspect, int samples, float jitter) {
    vec2 delta = (sun - uv) * 0.9 / float(samples);
    float decay = 1.0;
    float sum = 0.0;
    float weights = 0.0;
    for (int i = 0; i < samples; i++) {
        sum += elarisSkyMask(depth, uv + delta * (float(i) + jitter)) * decay;
        weights += decay;
        decay *= 0.97;
    }
    float distance = length((sun - uv) * vec2(aspect, 1.0));
    return sum / max(weights, 1e-4) * exp(-distance * 2.5);
}

// How much of the sun's disc is unoccluded: sky taps in a small ring around its screen position.
float elarisSunOcclusion(sampler2D depth, vec2 sun, float aspect) {
    float visible = elarisSkyMask(depth, sun);
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * (PI / 4.0);
        visible += elarisSkyMask(depth, sun + vec2(cos(angle) / aspect, sin(angle)) * 0.012);
    }
    return visible / 9.0;
}

// Lens ghosts along the line from the sun through the screen centre, plus a small glow around
// the sun. chroma > 0 separates the colour channels of each ghost.
vec3 elarisLensFlare(vec2 uv, vec2 sun, float aspect, int ghosts, float chroma) {
    vec2 axis = vec2(0.5) - sun;
    vec3 flare = vec3(0.0);
    for (int i = 0; i < ghosts; i++) {
        float along = 0.55 + 0.33 * float(i);
        float size = 0.03 + 0.035 * fract(float(i) * 0.618 + 0.2);
        vec3 tint = mix(vec3(0.9, 0.6, 1.0), vec3(0.5, 0.9, 1.0), fract(float(i) * 0.37));
        vec2 position = sun + axis * along;
        float distance = length((uv - position) * vec2(aspect, 1.0));
        vec3 sizes = size * vec3(1.0 + chroma, 1.0, 1.0 - chroma);
        vec3 disc = vec3(1.0) - smoothstep(sizes * 0.55, sizes, vec3(distance));
        flare += disc * tint * (0.25 / (1.0 + float(i) * 0.3));
    }
    float glow = exp(-length((uv - sun) * vec2(aspect, 1.0)) * 14.0);
    return flare + vec3(1.0, 0.9, 0.75) * glow * 0.35;
}
