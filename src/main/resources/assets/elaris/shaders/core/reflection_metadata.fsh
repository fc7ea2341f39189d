#version 330 core
// Surface metadata for the reflection history: world normal in rgb, smoothness in a (zero where
// no surface was captured). The next frame's history pass compares against it.

#moj_import <elaris:screen_effects.glsl>

uniform sampler2D NormalSampler;
uniform sampler2D MaterialSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    ivec2 source = seTexel(texCoord, vec2(textureSize(NormalSampler, 0)));
    fragColor = seSurfaceMetadata(texelFetch(NormalSampler, source, 0), texelFetch(MaterialSampler, source, 0));
}
