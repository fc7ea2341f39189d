#version 330 core
// SMAA neighbourhood blending: mixes each pixel with the neighbour across its strongest edge by
// the weights of the previous pass, using one bilinear fetch per side. In the temporal path
// (TemporalReactive = 1) alpha carries a reactive mask instead: 1 where the scene differs from
// the opaque copy taken before entities, particles and translucent geometry were drawn (those
// have no reprojectable history), 0 elsewhere or when there is no opaque copy (HasOpaque = 0).
#moj_import <elaris:smaa.glsl>

uniform sampler2D SceneSampler;
uniform sampler2D WeightSampler;
uniform sampler2D OpaqueSampler;
uniform int TemporalReactive;
uniform int HasOpaque;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = SmaaMetrics.xy;
    vec4 a;
    a.x = textureLod(WeightSampler, texCoord + vec2(texel.x, 0.0), 0.0).a; // right neighbour's left edge
    a.y = textureLod(WeightSampler, texCoord - vec2(0.0, texel.y), 0.0).g; // lower neighbour's top edge
    a.wz = textureLod(WeightSampler, texCoord, 0.0).xz; // own top and left edges
    vec4 scene = textureLod(SceneSampler, texCoord, 0.0);
    vec3 color = scene.rgb;
    if (dot(a, vec4(1.0)) >= 1e-5) {
        bool horizontal = max(a.x, a.z) > max(a.y, a.w);
        vec4 offset = horizontal ? vec4(a.x, 0.0, -a.z, 0.0) : vec4(0.0, -a.y, 0.0, a.w);
        vec2 weight = horizontal ? a.xz : a.yw;
        weight /= weight.x + weight.y;
        vec4 coords = offset * texel.xyxy + texCoord.xyxy;
        color = weight.x * textureLod(SceneSampler, coords.xy, 0.0).rgb
            + weight.y * textureLod(SceneSampler, coords.zw, 0.0).rgb;
    }
    float alpha = scene.a;
    if (TemporalReactive == 1) {
        vec3 difference = abs(scene.rgb - textureLod(OpaqueSampler, texCoord, 0.0).rgb);
        float change = max(difference.r, max(difference.g, difference.b));
        alpha = HasOpaque == 1 ? smoothstep(0.02, 0.1, change) : 0.0;
    }
    fragColor = vec4(color, alpha);
}
