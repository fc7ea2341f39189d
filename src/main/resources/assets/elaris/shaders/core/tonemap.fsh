#version 330 core
// The final tonemap of the scene. CompositeEffects 1 first composites the deferred atmosphere
// effects (rgb added, alpha hiding the scene); UpscalingEnabled 1 means the scene is smaller than
// the output, and a light unsharp mask offsets the blur of the upscale.

#moj_import <elaris:tonemap.glsl>
#moj_import <elaris:atmosphere.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D EffectsSampler;
uniform int CompositeEffects;
uniform int UpscalingEnabled;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneSampler, texCoord);
    vec3 color = scene.rgb;
    if (UpscalingEnabled == 1) {
        vec2 texel = 1.0 / vec2(textureSize(SceneSampler, 0));
        vec3 around = texture(SceneSampler, texCoord + vec2(texel.x, 0.0)).rgb
                + texture(SceneSampler, texCoord - vec2(texel.x, 0.0)).rgb
                + texture(SceneSampler, texCoord + vec2(0.0, texel.y)).rgb
                + texture(SceneSampler, texCoord - vec2(0.0, texel.y)).rgb;
        color = max(color + (color - around * 0.25) * 0.25, 0.0);
    }
    if (CompositeEffects == 1) {
        color = elarisCompositeEffects(color, texture(EffectsSampler, texCoord));
    }
    fragColor = vec4(elarisTonemap(color), scene.a);
}
