#version 330 core
// Temporal anti-aliased upsampling resolve. Each output pixel reconstructs the current low-res,
// jittered frame around its own position, reprojects last frame's output-res history with depth,
// clamps that history to the current neighbourhood and blends the two. The unsharpened blend goes
// to HistoryOutput; fragColor gets an optional light sharpen and the colour transform.
#moj_import <elaris:tonemap.glsl>
#moj_import <elaris:atmosphere.glsl>

uniform sampler2D CurrentColor;
uniform sampler2D CurrentDepth;
uniform sampler2D HistoryColor;
uniform sampler2D HistoryDepth;
uniform sampler2D OpaqueColor;
uniform sampler2D FlowSampler;
uniform sampler2D EffectsSampler;

uniform int CompositeEffects;
uniform int HistoryValid;
uniform int HasOpaque;
uniform int HasFlow;
uniform vec2 SourceSize;
uniform vec2 OutputSize;
// Sub-pixel offset of this frame as a fraction of the viewport: a surface at unjittered uv is
// drawn at uv + Jitter in CurrentColor.
uniform vec2 Jitter;
uniform float FrameDelta;
uniform float EssSharpness;
// Jittered current NDC to the previous frame's unjittered clip space; the sky variant leaves out
// the camera translation.
uniform mat4 CurrentToPrevious;
uniform mat4 CurrentToPreviousSky;

in vec2 texCoord;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 HistoryOutput;

float luma(vec3 c) {
    return dot(c, vec3(0.2126, 0.7152, 0.0722));
}

// HDR values are compressed before clamping and blending, so single bright samples do not
// dominate (the usual 1 / (1 + luma) weighting).
vec3 compress(vec3 c) {
    return c / (1.0 + luma(c));
}

vec3 expand(vec3 c) {
    return c / max(1.0 - luma(c), 1.0e-4);
}

vec3 toYCoCg(vec3 c) {
    return vec3(0.25 * c.r + 0.5 * c.g + 0.25 * c.b, 0.5 * c.r - 0.5 * c.b, -0.25 * c.r + 0.5 * c.g - 0.25 * c.b);
}

vec3 fromYCoCg(vec3 c) {
    return vec3(c.x + c.y - c.z, c.x + c.z, c.x - c.y - c.z);
}

// Deferred effects use the format of atmosphere.glsl: rgb is light added, alpha is how much of the
// scene it hides.
vec3 withEffects(vec3 scene, vec2 uv) {
    if (CompositeEffects == 0) return scene;
    return elarisCompositeEffects(scene, texture(EffectsSampler, uv));
}

// History colour by a Catmull-Rom filter in five bilinear taps, which keeps repeated resampling
// from blurring the accumulated image.
vec3 sampleHistory(vec2 uv) {
    vec2 position = uv * OutputSize;
    vec2 center = floor(position - 0.5) + 0.5;
    vec2 f = position - center;
    vec2 w0 = f * (-0.5 + f * (1.0 - 0.5 * f));
    vec2 w1 = 1.0 + f * f * (-2.5 + 1.5 * f);
    vec2 w2 = f * (0.5 + f * (2.0 - 1.5 * f));
    vec2 w3 = f * f * (-0.5 + 0.5 * f);
    vec2 w12 = w1 + w2;
    vec2 texel = 1.0 / OutputSize;
    vec2 p0 = (center - 1.0) * texel;
    vec2 p3 = (center + 2.0) * texel;
    vec2 p12 = (center + w2 / w12) * texel;
    vec3 sum = texture(HistoryColor, vec2(p12.x, p0.y)).rgb * (w12.x * w0.y)
            + texture(HistoryColor, vec2(p0.x, p12.y)).rgb * (w0.x * w12.y)
            + texture(HistoryColor, p12).rgb * (w12.x * w12.y)
            + texture(HistoryColor, vec2(p3.x, p12.y)).rgb * (w3.x * w12.y)
            + texture(HistoryColor, vec2(p12.x, p3.y)).rgb * (w12.x * w3.y);
    float weight = w12.x * w0.y + w0.x * w12.y + w12.x * w12.y + w3.x * w12.y + w12.x * w3.y;
    return max(sum / weight, vec3(0.0));
}

// For a perspective depth d, 1 - d is proportional to 1 / distance (for far >> near), so the
// ratio of two such values compares view distances without knowing the planes.
bool sameSurface(float expected, float stored, float tolerance) {
    float a = max(1.0 - expected, 1.0e-7);
    float b = max(1.0 - stored, 1.0e-7);
    return abs(a - b) <= tolerance * max(a, b);
}

void main() {
    ivec2 sourceMax = ivec2(SourceSize) - 1;
    vec2 jittered = texCoord + Jitter;
    vec2 sourcePosition = jittered * SourceSize;
    ivec2 base = ivec2(floor(sourcePosition));
    vec2 offset = sourcePosition - (vec2(base) + 0.5);
    // Reconstruction distances are measured in output pixels, so when upscaling each source
    // sample mainly feeds the output pixels it lands near.
    vec2 upscale = max(OutputSize / SourceSize, vec2(1.0));

    // Current frame: a Gaussian reconstruction over the 3x3 source texels around this output
    // pixel, plus the neighbourhood statistics in YCoCg and the closest depth.
    vec3 reconstruction = vec3(0.0);
    float reconstructionWeight = 0.0;
    vec3 moment1 = vec3(0.0);
    vec3 moment2 = vec3(0.0);
    vec3 boxMin = vec3(1.0e9);
    vec3 boxMax = vec3(-1.0e9);
    vec3 rgbMin = vec3(1.0e9);
    vec3 rgbMax = vec3(-1.0e9);
    vec3 mean = vec3(0.0);
    float closest = 1.0;
    float nearestWeight = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            ivec2 texel = clamp(base + ivec2(x, y), ivec2(0), sourceMax);
            vec2 texelUv = (vec2(texel) + 0.5) / SourceSize;
            vec3 color = compress(max(withEffects(texelFetch(CurrentColor, texel, 0).rgb, texelUv), vec3(0.0)));
            vec2 d = (vec2(x, y) - offset) * upscale;
            float weight = exp(-2.29 * dot(d, d));
            reconstruction += color * weight;
            reconstructionWeight += weight;
            nearestWeight = max(nearestWeight, weight);
            vec3 ycocg = toYCoCg(color);
            moment1 += ycocg;
            moment2 += ycocg * ycocg;
            boxMin = min(boxMin, ycocg);
            boxMax = max(boxMax, ycocg);
            rgbMin = min(rgbMin, color);
            rgbMax = max(rgbMax, color);
            mean += color;
            closest = min(closest, texelFetch(CurrentDepth, texel, 0).r);
        }
    }
    reconstruction /= reconstructionWeight;
    mean /= 9.0;
    ivec2 centerTexel = clamp(base, ivec2(0), sourceMax);
    vec4 centerColor = texelFetch(CurrentColor, centerTexel, 0);
    float depth = texelFetch(CurrentDepth, centerTexel, 0).r;

    // Reprojection with the closest depth around the pixel, so edges follow the foreground.
    bool sky = closest >= 1.0;
    vec4 previousClip = (sky ? CurrentToPreviousSky : CurrentToPrevious) * vec4(vec3(jittered, closest) * 2.0 - 1.0, 1.0);
    bool inFront = previousClip.w > 1.0e-6;
    vec3 previous = previousClip.xyz / (inFront ? previousClip.w : 1.0) * 0.5 + 0.5;
    if (HasFlow == 1) {
        // Quarter-res residual motion that camera reprojection misses, laid out in unjittered uv:
        // xy in uv, z confidence.
        vec4 flow = texture(FlowSampler, texCoord);
        previous.xy += flow.xy * clamp(flow.z, 0.0, 1.0);
    }

    float blend = 1.0;
    vec3 result = reconstruction;
    bool onScreen = all(greaterThanEqual(previous.xy, vec2(0.0))) && all(lessThanEqual(previous.xy, vec2(1.0)));
    if (HistoryValid == 1 && inFront && onScreen) {
        vec3 history = compress(sampleHistory(previous.xy));
        if (any(isnan(history)) || any(isinf(history))) history = reconstruction;

        // Variance clip: the box around the mean, limited to the neighbourhood's min/max.
        vec3 mu = moment1 / 9.0;
        vec3 sigma = sqrt(max(moment2 / 9.0 - mu * mu, vec3(0.0)));
        vec3 low = max(mu - 1.25 * sigma, boxMin);
        vec3 high = min(mu + 1.25 * sigma, boxMax);
        vec3 historyYCoCg = toYCoCg(history);
        vec3 clamped = clamp(historyYCoCg, low, high);
        float rejected = clamp(length(historyYCoCg - clamped) / max(mu.x, 0.02), 0.0, 1.0);
        history = fromYCoCg(clamped);

        // 10 % of the current frame at 60 fps, more at lower frame rates. A frame whose nearest
        // sample lands right on this output pixel counts three times that, one that lands far
        // away much less. Moving pixels lean on the current frame, since every reprojection
        // resamples (and slightly blurs) the history.
        float rate = 1.0 - pow(0.9, clamp(FrameDelta * 60.0, 0.5, 4.0));
        float motion = length((previous.xy - texCoord) * OutputSize);
        blend = rate * 3.0 * sqrt(nearestWeight) * (1.0 + 2.0 * motion);

        // Disocclusion: the history depth in a 2x2 footprint must contain the expected surface.
        if (!sky) {
            ivec2 historyMax = ivec2(OutputSize) - 1;
            ivec2 h = clamp(ivec2(floor(previous.xy * OutputSize - 0.5)), ivec2(0), historyMax);
            float d0 = texelFetch(HistoryDepth, h, 0).r;
            float d1 = texelFetch(HistoryDepth, min(h + ivec2(1, 0), historyMax), 0).r;
            float d2 = texelFetch(HistoryDepth, min(h + ivec2(0, 1), historyMax), 0).r;
            float d3 = texelFetch(HistoryDepth, min(h + ivec2(1, 1), historyMax), 0).r;
            bool match = sameSurface(previous.z, d0, 0.1) || sameSurface(previous.z, d1, 0.1)
                    || sameSurface(previous.z, d2, 0.1) || sameSurface(previous.z, d3, 0.1);
            if (!match) blend = max(blend, 0.5);
        }
        blend = max(blend, 0.3 * rejected);

        // Translucent surfaces (where the final colour differs from the opaque copy) have no
        // reliable depth, so they lean on the current frame.
        if (HasOpaque == 1) {
            vec3 opaque = texelFetch(OpaqueColor, centerTexel, 0).rgb;
            float translucency = clamp(4.0 * length(compress(centerColor.rgb) - compress(opaque)), 0.0, 1.0);
            blend = mix(blend, max(blend, 0.4), translucency);
        }
        blend = clamp(blend, 0.01, 1.0);
        result = mix(history, reconstruction, blend);
    }

    vec3 resolved = expand(result);
    HistoryOutput = vec4(resolved, 1.0);

    // Display-only unsharp mask against the current neighbourhood mean, weaker where the local
    // contrast is already high and limited to the neighbourhood range.
    vec3 display = result;
    if (EssSharpness > 0.0) {
        float contrast = clamp(boxMax.x - boxMin.x, 0.0, 1.0);
        vec3 sharpened = result + (result - mean) * (0.5 * EssSharpness * (1.0 - contrast));
        display = clamp(sharpened, min(rgbMin, result), max(rgbMax, result));
    }
    fragColor = vec4(elarisTonemap(expand(max(display, vec3(0.0)))), centerColor.a);
    gl_FragDepth = depth;
}
