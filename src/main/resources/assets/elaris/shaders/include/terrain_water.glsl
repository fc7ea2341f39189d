// The water surface of the terrain shader's water permutation (ELARIS_WATER), by render mode: 1
// the scaled pass, with the opaque scene bound to see through (refraction, depth-aware, caustics
// on the floor, absorption, the shoreline fade) and to reflect (screen-space reflections, over
// the depth pyramid when it is built); 2 and 4 resolve the scaled or late result where this
// surface is the nearest water; 3 the late pass, reflecting through the SSR hit texture; 0 and -1
// plain water with the sky reflected. High water (u_ElarisWaterHigh) takes its waves, depth,
// caustics, optics, background and reflections from the high water's textures.

#import <elaris:include/water_high_common.glsl>

uniform sampler2D u_ElarisWaterSceneColor;
uniform sampler2D u_ElarisWaterSceneDepth;
uniform sampler2D u_ElarisWaterResolvedColor;
uniform sampler2D u_ElarisWaterResolvedDepth;
uniform sampler2D u_ElarisWaterMicroNormal;
uniform sampler2D u_ElarisSsrHitTexture;
uniform sampler2D u_ElarisWaterShadowMap0;
uniform sampler2D u_ElarisWaterShadowMap1;
uniform sampler2D u_ElarisSsrDepthPyramid;
layout(binding = 9) uniform samplerCube u_ElarisWaterSkyCache;
uniform int u_ElarisWaterHasSkyCache;
uniform int u_ElarisSsrDepthLevels;
uniform int u_ElarisWaterMicroReady;
uniform int u_ElarisWaterDepthAware;
uniform int u_ElarisWaterRenderMode;
// (width, height, time in seconds, 1 when the scene is bound)
uniform vec4 u_ElarisWaterFrame;
// (strength, scale, speed, detail)
uniform vec4 u_ElarisWaterWave;
// (refraction, absorption, visibility depth, surface opacity)
uniform vec4 u_ElarisWaterOptics;
// (fresnel strength, fresnel power, specular strength, specular sharpness)
uniform vec4 u_ElarisWaterSurface;
uniform vec3 u_ElarisWaterCameraPos;
uniform vec3 u_ElarisWaterLightDir;
uniform vec3 u_ElarisWaterLightColor;
uniform int u_ElarisWaterSkyShadowEnabled;
uniform int u_ElarisWaterFilterSamples;
uniform vec4 u_ElarisWaterCascadeData;
uniform vec4 u_ElarisWaterBiasData;
uniform mat4 u_ElarisWaterLightFromView0;
uniform mat4 u_ElarisWaterLightFromView1;
uniform mat4 u_ElarisWaterInverseProjection;
uniform mat4 u_ElarisWaterInverseView;
uniform int u_ElarisSsrEnabled;
// (coarse steps, refinement steps, distance, thickness)
uniform vec4 u_ElarisSsrTrace;
// (strength, edge fade, 0, 0)
uniform vec4 u_ElarisSsrResolve;
// (caustics on, caustic strength with the sun's height, shoreline fade on, its depth in blocks)
uniform vec4 u_ElarisWaterCaustics;

uniform int u_ElarisWaterHigh;
uniform int u_ElarisWaterTerrainReady;
uniform sampler2D u_ElarisWaterTerrain;
layout(binding = 10) uniform sampler2DArray u_ElarisWaterField;
layout(binding = 11) uniform sampler2DArray u_ElarisWaterBodies;
uniform sampler2D u_ElarisWaterFocusedLight;
uniform sampler2D u_ElarisWaterIncomingLight;
uniform sampler2D u_ElarisWaterIncomingDistance;
uniform int u_ElarisWaterIncomingReady;
uniform vec3 u_ElarisWaterHighAbsorption;
uniform vec3 u_ElarisWaterHighScattering;
// (origin x, origin z, size in blocks, wave time)
uniform vec4 u_ElarisWaterDomain;

vec3 elarisWaterNormal(vec3 world, vec3 geometric, float time) {
    if (geometric.y < 0.5) return geometric;
    vec2 slope = vec2(0.0);
    if (u_ElarisWaterHigh != 0) {
        slope = waterSlope(u_ElarisWaterField, world.xz);
    } else {
        vec2 p = world.xz * u_ElarisWaterWave.y;
        float t = time * u_ElarisWaterWave.z;
        float crossing = cos((p.x + p.y) * 0.7 - t * 1.3) * 0.4;
        slope = u_ElarisWaterWave.x * 0.2 * vec2(cos(p.x + t) * 0.6 + crossing, cos(p.y * 1.3 - t * 0.8) * 0.6 + crossing);
    }
    if (u_ElarisWaterMicroReady != 0) {
        vec2 micro = texture(u_ElarisWaterMicroNormal, world.xz * u_ElarisWaterWave.y * 0.25 + time * 0.02).xy * 2.0 - 1.0;
        slope -= micro * u_ElarisWaterWave.w;
    }
    return normalize(vec3(-slope.x, 1.0, -slope.y));
}

vec3 elarisWaterView(vec2 uv, float depth) {
    vec4 view = u_ElarisWaterInverseProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return view.xyz / view.w;
}

// Light focused by the waves on the floor at world xz: above 0 brighter, below darker.
float elarisCaustics(vec2 xz, float time) {
    if (u_ElarisWaterHigh != 0) {
        vec2 focus = texture(u_ElarisWaterFocusedLight, (xz - u_ElarisWaterDomain.xy) / u_ElarisWaterDomain.z).rg;
        return focus.g > 0.0 ? focus.r - 1.0 : 0.0;
    }
    vec2 p = xz * 1.3;
    float c = sin(dot(p, vec2(1.0, 0.6)) + time) + sin(dot(p, vec2(-0.7, 1.1)) - time * 1.1) + sin(dot(p, vec2(0.3, -1.3)) + time * 0.7);
    return pow(c / 6.0 + 0.5, 4.0) * 3.0 - 0.3;
}

// The reflected view ray marched through the scene depth: the hit's uv and its weight (0 none).
vec3 elarisWaterTrace(vec3 origin, vec3 direction) {
    int steps = max(int(u_ElarisSsrTrace.x), 1);
    vec3 previous = origin;
    for (int i = 1; i <= steps; i++) {
        vec3 point = origin + direction * (u_ElarisSsrTrace.z * float(i) / float(steps));
        vec4 clip = u_ProjectionMatrix * vec4(point, 1.0);
        if (clip.w <= 0.0) break;
        vec2 uv = clip.xy / clip.w * 0.5 + 0.5;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        // The pyramid's minimum depth finds the crossing; the scene depth confirms it.
        float coarse = u_ElarisSsrDepthLevels > 0 ? textureLod(u_ElarisSsrDepthPyramid, uv, 1.0).r
                : texture(u_ElarisWaterSceneDepth, uv).r;
        if (point.z < elarisWaterView(uv, coarse).z) {
            vec3 low = previous, high = point;
            for (int j = 0; j < int(u_ElarisSsrTrace.y); j++) {
                vec3 middle = (low + high) * 0.5;
                vec4 c = u_ProjectionMatrix * vec4(middle, 1.0);
                vec2 at = c.xy / c.w * 0.5 + 0.5;
                if (middle.z < elarisWaterView(at, texture(u_ElarisWaterSceneDepth, at).r).z) high = middle;
                else low = middle;
            }
            clip = u_ProjectionMatrix * vec4(high, 1.0);
            uv = clip.xy / clip.w * 0.5 + 0.5;
            float scene = elarisWaterView(uv, texture(u_ElarisWaterSceneDepth, uv).r).z;
            if (scene - high.z > u_ElarisSsrTrace.w + 0.02 * -high.z) break;
            float edge = min(min(uv.x, 1.0 - uv.x), min(uv.y, 1.0 - uv.y));
            return vec3(uv, u_ElarisSsrResolve.x * clamp(edge / max(u_ElarisSsrResolve.y, 1.0e-3), 0.0, 1.0));
        }
        previous = point;
    }
    return vec3(0.0);
}

vec4 elarisWater(vec4 albedo, vec3 geometric, ElarisLight light) {
    int mode = u_ElarisWaterRenderMode;
    vec2 screen = gl_FragCoord.xy / u_ElarisWaterFrame.xy;
    if (mode == 2 || mode == 4) {
        // The scaled or late result, where this surface is the nearest water.
        if (gl_FragCoord.z > texture(u_ElarisWaterResolvedDepth, screen).r + 1.0e-5) discard;
        vec4 resolved = texture(u_ElarisWaterResolvedColor, screen);
        return vec4(resolved.rgb / max(resolved.a, 1.0e-4), resolved.a);
    }
    float time = u_ElarisWaterHigh != 0 ? u_ElarisWaterDomain.w : u_ElarisWaterFrame.z;
    vec3 world = v_Position + u_ElarisWaterCameraPos;
    vec3 n = elarisWaterNormal(world, geometric, time);
    vec3 viewNormal = mat3(u_ModelViewMatrix) * n;
    vec3 toEye = normalize(-v_Position);
    vec3 reflected = reflect(-toEye, n);
    float fresnel = clamp(0.02 + u_ElarisWaterSurface.x * pow(1.0 - max(dot(n, toEye), 0.0), u_ElarisWaterSurface.y), 0.0, 1.0);
    // The sky cube map is looked up in world axes, the view's rotation undone.
    vec3 skyDirection = mat3(u_ElarisWaterInverseView) * reflect(normalize(v_View), viewNormal);
    vec3 reflection = u_ElarisWaterHasSkyCache != 0 ? texture(u_ElarisWaterSkyCache, skyDirection).rgb
            : mix(u_QualityGroundColor, u_QualitySkyColor, reflected.y * 0.5 + 0.5);
    vec3 body = albedo.rgb * (light.ambient + light.direct * max(dot(n, light.toLight), 0.0) + light.block);
    vec3 below = body;
    float alpha = mix(u_ElarisWaterOptics.w, 1.0, fresnel) * albedo.a;
    float sun = 1.0;
    vec2 offset = n.xz * u_ElarisWaterOptics.x * 0.05;
    if (mode == 1 && u_ElarisWaterFrame.w > 0.5) {
        vec2 uv = screen + offset;
        float depth = texture(u_ElarisWaterSceneDepth, uv).r;
        if (u_ElarisWaterDepthAware != 0 && depth < gl_FragCoord.z) {
            // What the offset lands on is in front of the water: see straight through instead.
            uv = screen;
            depth = texture(u_ElarisWaterSceneDepth, uv).r;
        }
        vec3 floorView = elarisWaterView(uv, depth);
        float thickness = max(length(floorView) - length(v_View), 0.0);
        below = texture(u_ElarisWaterSceneColor, uv).rgb;
        if (u_ElarisWaterHigh != 0 && u_ElarisWaterTerrainReady != 0) {
            vec4 terrain = texture(u_ElarisWaterTerrain, uv);
            // The terrain holds no entities: where the scene is nearer, one lies in the water.
            if (terrain.a < length(floorView) * 1.01) {
                below = terrain.rgb;
                thickness = max(terrain.a - length(v_View), 0.0);
            }
        }
        if (u_ElarisWaterCaustics.x > 0.5) {
            vec3 floorWorld = transpose(mat3(u_ModelViewMatrix)) * floorView + u_ElarisWaterCameraPos;
            below *= 1.0 + u_ElarisWaterCaustics.y * elarisCaustics(floorWorld.xz, time) * exp(-thickness * 0.3);
        }
        vec3 extinction = u_ElarisWaterHigh != 0 ? u_ElarisWaterHighAbsorption + u_ElarisWaterHighScattering
                : vec3(0.45, 0.09, 0.06) * u_ElarisWaterOptics.y;
        vec3 transmittance = exp(-extinction * thickness);
        vec3 scattered = u_ElarisWaterHigh != 0 ? light.ambient * u_ElarisWaterHighScattering / max(extinction, vec3(1.0e-4)) : body;
        below = mix(below * transmittance + scattered * (1.0 - transmittance), body,
                smoothstep(0.0, max(u_ElarisWaterOptics.z, 0.1), thickness) * (1.0 - u_ElarisWaterOptics.w));
        alpha = u_ElarisWaterCaustics.z > 0.5 ? smoothstep(0.0, u_ElarisWaterCaustics.w, thickness) : 1.0;
        if (u_ElarisSsrEnabled != 0) {
            vec3 hit = elarisWaterTrace(v_View, reflect(normalize(v_View), viewNormal));
            reflection = mix(reflection, texture(u_ElarisWaterSceneColor, hit.xy).rgb, hit.z);
        }
        if (u_ElarisWaterSkyShadowEnabled != 0) {
            sun = elarisCascades(u_ElarisWaterShadowMap0, u_ElarisWaterShadowMap1, u_ElarisWaterLightFromView0,
                    u_ElarisWaterLightFromView1, v_View, viewNormal, -v_View.z, max(dot(n, u_ElarisWaterLightDir), 0.0),
                    u_ElarisWaterCascadeData, u_ElarisWaterBiasData, u_ElarisWaterFilterSamples);
        }
    } else if (mode == 3) {
        below = texture(u_ElarisWaterSceneColor, screen + offset).rgb;
        alpha = 1.0;
        if (u_ElarisSsrEnabled != 0) {
            // The hit pass's result: where the reflected ray met the scene, and how surely.
            vec4 hit = texture(u_ElarisSsrHitTexture, screen);
            reflection = mix(reflection, texture(u_ElarisWaterSceneColor, hit.xy).rgb, hit.a * u_ElarisSsrResolve.x);
        }
    } else if (u_ElarisWaterHigh != 0) {
        // Without the scene, the column's depth (surface less floor) sets how opaque the water is.
        vec4 column = texelFetch(u_ElarisWaterBodies, ivec3(ivec2(floor(world.xz)) & 127, 0), 0);
        alpha = mix(alpha, 1.0, 1.0 - exp(-max(column.r - column.g, 0.0) * 0.4));
    }
    if (u_ElarisWaterHigh != 0 && u_ElarisWaterIncomingReady != 0) {
        // The mirrored view is the reflection upside down.
        vec2 mirrored = vec2(screen.x, 1.0 - screen.y);
        vec4 incoming = texture(u_ElarisWaterIncomingLight, mirrored);
        reflection = mix(reflection, incoming.rgb, incoming.a * step(0.0, texture(u_ElarisWaterIncomingDistance, mirrored).r));
    }
    vec3 specular = u_ElarisWaterLightColor * u_ElarisWaterSurface.z * sun
            * pow(max(dot(reflected, u_ElarisWaterLightDir), 0.0), u_ElarisWaterSurface.w);
    return vec4(mix(below, reflection, fresnel) + specular, alpha);
}
