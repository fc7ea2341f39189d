#version 330 core
// Embeddium's terrain vertex shader with the Elaris inputs. The Elaris permutation's defines
// (EmbeddiumChunkShaderPermutationMixin) add the camera-relative position and light levels for the
// fragment lighting, the plant wave (outside water) and the previous frame's position for the
// motion output; without ELARIS this is the plain program the fallback compiles.

layout(location = 0) in vec3 a_Pos;
layout(location = 1) in vec4 a_Color;
layout(location = 2) in vec2 a_TexCoord;
layout(location = 3) in vec2 a_LightCoord;

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;

uniform int u_FogShape;

out vec4 v_Color;
out vec2 v_TexCoord;
// The distance fog is measured over: spherical (u_FogShape 0) or cylindrical.
out float v_FragDistance;

#ifdef ELARIS
out vec2 v_Light;
out vec3 v_Position;
out vec3 v_View;
out vec4 v_Clip;
out vec4 v_PreviousClip;
out float v_Foliage;

uniform mat4 ElarisGeometryPreviousTransform;

#ifndef ELARIS_WATER
uniform int u_ElarisPlantWaveEnabled;
uniform float u_ElarisPlantWaveTime;
uniform vec3 u_ElarisPlantWaveCamera;
// (strength in blocks, speed in radians per second, gust share, distance in blocks)
uniform vec4 u_ElarisPlantWaveSettings0;
// (grass, leaves and water plant strength, how far the tops bend)
uniform vec4 u_ElarisPlantWaveSettings1;
uniform float ElarisPreviousPlantTime;

// The sway of a foliage vertex at world position world and time: kind is its plant's strength.
vec3 elarisSway(vec3 world, float time, float kind, float fade) {
    vec4 s = u_ElarisPlantWaveSettings0;
    float phase = dot(world.xz, vec2(0.71, 0.43)) + time * s.y;
    float gust = s.z * sin(time * s.y * 0.23 + world.x * 0.05 + world.z * 0.03);
    float sway = s.x * kind * (sin(phase) + gust) * fade;
    return vec3(sway, 0.0, sway * 0.6) * (1.0 + u_ElarisPlantWaveSettings1.w * fract(world.y));
}
#endif
#endif

void main() {
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    vec4 view = u_ModelViewMatrix * vec4(a_Pos, 1.0);
#ifdef ELARIS
    v_Light = a_LightCoord;
    vec3 position = transpose(mat3(u_ModelViewMatrix)) * view.xyz;
    vec3 previous = position;
    // Foliage is what the biome tints, as grass, leaves and water plants are.
    v_Foliage = step(0.08, max(a_Color.r, max(a_Color.g, a_Color.b)) - min(a_Color.r, min(a_Color.g, a_Color.b)));
#ifndef ELARIS_WATER
    if (u_ElarisPlantWaveEnabled != 0 && v_Foliage > 0.0) {
        vec3 world = position + u_ElarisPlantWaveCamera;
#ifdef USE_FRAGMENT_DISCARD
        float kind = u_ElarisPlantWaveSettings1.x;
#else
        float kind = a_Color.a < 0.99 ? u_ElarisPlantWaveSettings1.z : u_ElarisPlantWaveSettings1.y;
#endif
        float fade = 1.0 - smoothstep(u_ElarisPlantWaveSettings0.w * 0.75, u_ElarisPlantWaveSettings0.w, length(position));
        position += elarisSway(world, u_ElarisPlantWaveTime, kind, fade);
        previous += elarisSway(world, ElarisPreviousPlantTime, kind, fade);
    }
#endif
    view.xyz = mat3(u_ModelViewMatrix) * position;
    v_Position = position;
    v_View = view.xyz;
    v_Clip = u_ProjectionMatrix * view;
    v_PreviousClip = ElarisGeometryPreviousTransform * (u_ProjectionMatrix * vec4(mat3(u_ModelViewMatrix) * previous, 1.0));
#endif
    vec3 relative = transpose(mat3(u_ModelViewMatrix)) * view.xyz;
    v_FragDistance = u_FogShape == 0 ? length(relative) : max(length(relative.xz), abs(relative.y));
    gl_Position = u_ProjectionMatrix * view;
}
