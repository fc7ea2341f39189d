#version 330 core
// Fills the upscaler SDK inputs from the low-resolution jittered frame, in one pass into five
// attachments: colour (with deferred effects composited), raw depth, motion, reactive and
// transparency-and-composition masks. Motion is in source pixels from the current (unjittered)
// position to the previous one, with y negated because the SDK reads the GL image top-down, the
// same convention as the jitter it receives.

#moj_import <elaris:atmosphere.glsl>

uniform sampler2D CurrentColor;
uniform sampler2D CurrentDepth;
uniform sampler2D EffectsSampler;
// Captured per-pixel motion (elarisMotion): rg = previous minus current unjittered uv, b = 1 where
// its history holds, a > 0 where a capturing program wrote it. Bound to the source colour when
// HasGeometryMotion is 0.
uniform sampler2D GeometryMotion;
uniform sampler2D OpaqueColor;
uniform sampler2D EffectDepthSampler;

uniform int CompositeEffects;
uniform int HasGeometryMotion;
uniform int TrustEntityColor;
uniform int HasOpaque;
uniform int HistoryValid;
uniform int EffectFilter;
uniform vec2 SourceSize;
uniform vec2 Jitter;
uniform vec2 EffectSize;
// projection m22 and m32, so linear distance = m32 / (ndc + m22).
uniform vec2 EffectDepthUnpack;
uniform mat4 CurrentToPrevious;
uniform mat4 CurrentToPreviousSky;

in vec2 texCoord;

layout(location = 0) out vec4 ColorOutput;
layout(location = 1) out vec4 DepthOutput;
layout(location = 2) out vec4 MotionOutput;
layout(location = 3) out vec4 ReactiveOutput;
layout(location = 4) out vec4 TransparencyOutput;

float linearDepth(float depth) {
    float denominator = depth * 2.0 - 1.0 + EffectDepthUnpack.x;
    return abs(denominator) > 1.0e-6 ? abs(EffectDepthUnpack.y / denominator) : 1.0e6;
}

// The partial-resolution effects, upsampled with depth awareness when their depth is known: each
// of the four nearest effect texels is weighted by how close its depth is to this pixel's.
vec4 effectsAt(vec2 uv, float sceneDepth) {
    if (EffectFilter == 0) return texture(EffectsSampler, uv);
    vec2 position = uv * EffectSize - 0.5;
    ivec2 origin = ivec2(floor(position));
    vec2 f = position - vec2(origin);
    ivec2 effectMax = ivec2(EffectSize) - 1;
    float sceneDistance = linearDepth(sceneDepth);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int y = 0; y <= 1; y++) {
        for (int x = 0; x <= 1; x++) {
            ivec2 texel = clamp(origin + ivec2(x, y), ivec2(0), effectMax);
            float bilinear = (x == 0 ? 1.0 - f.x : f.x) * (y == 0 ? 1.0 - f.y : f.y);
            float difference = abs(linearDepth(texelFetch(EffectDepthSampler, texel, 0).r) - sceneDistance)
                    / max(sceneDistance, 1.0e-3);
            float w = bilinear / (0.02 + difference) + 1.0e-5;
            sum += texelFetch(EffectsSampler, texel, 0) * w;
            total += w;
        }
    }
    return sum / total;
}

void main() {
    ivec2 texel = clamp(ivec2(floor(texCoord * SourceSize)), ivec2(0), ivec2(SourceSize) - 1);
    vec4 color = texelFetch(CurrentColor, texel, 0);
    float depth = texelFetch(CurrentDepth, texel, 0).r;

    vec3 scene = color.rgb;
    float composition = 0.0;
    if (CompositeEffects == 1) {
        vec4 effects = effectsAt(texCoord, depth);
        float coverage = clamp(effects.a, 0.0, 1.0);
        scene = elarisCompositeEffects(scene, effects);
        composition = max(coverage, clamp(dot(effects.rgb, vec3(0.2126, 0.7152, 0.0722)), 0.0, 1.0));
    }

    // Camera motion from the jittered position; the matrices land in the unjittered previous frame.
    vec4 clip = (depth >= 1.0 ? CurrentToPreviousSky : CurrentToPrevious) * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    vec2 motion = vec2(0.0);
    if (clip.w > 1.0e-6) motion = clip.xy / clip.w * 0.5 + 0.5 - (texCoord - Jitter);
    bool geometry = false;
    if (HasGeometryMotion == 1) {
        vec4 captured = texelFetch(GeometryMotion, texel, 0);
        if (captured.a > 0.0 && captured.b > 0.5) {
            motion = captured.rg;
            geometry = true;
        }
    }
    if (HistoryValid == 0) motion = vec2(0.0);

    // Translucent surfaces show up as a difference from the opaque copy. With captured motion the
    // colour of such surfaces can be trusted more, so they are less reactive.
    float translucency = 0.0;
    if (HasOpaque == 1) {
        vec3 opaque = texelFetch(OpaqueColor, texel, 0).rgb;
        vec3 difference = abs(color.rgb - opaque) / (1.0 + max(color.rgb, opaque));
        translucency = clamp(2.0 * max(difference.r, max(difference.g, difference.b)), 0.0, 1.0);
    }
    float reactive = translucency * (geometry && TrustEntityColor == 1 ? 0.3 : 0.9);

    ColorOutput = vec4(max(scene, vec3(0.0)), 1.0);
    DepthOutput = vec4(depth, 0.0, 0.0, 0.0);
    MotionOutput = vec4(motion.x * SourceSize.x, -motion.y * SourceSize.y, 0.0, 0.0);
    ReactiveOutput = vec4(reactive, 0.0, 0.0, 0.0);
    TransparencyOutput = vec4(max(translucency, composition), 0.0, 0.0, 0.0);
}
