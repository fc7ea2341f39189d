// Elaris surface lighting, shared by the terrain (Embeddium's chunk shader, #import) and the entity
// shaders (#moj_import): the game's light curve, the sun and moon shadow maps, the local light
// shadows, the vanilla volume's sun shadows, the block light test and the sky component's fog.
// Positions are relative to the camera in world axes unless named view; light levels run 0 to 15.

const vec3 ELARIS_BLOCK_TINT = vec3(1.0, 0.78, 0.55);
// The cube faces PX, NX, PY, NY, PZ, NZ of the local light atlas: direction and up, as drawn.
const vec3 ELARIS_FACE_DIR[6] = vec3[6](vec3(1.0, 0.0, 0.0), vec3(-1.0, 0.0, 0.0), vec3(0.0, 1.0, 0.0),
        vec3(0.0, -1.0, 0.0), vec3(0.0, 0.0, 1.0), vec3(0.0, 0.0, -1.0));
const vec3 ELARIS_FACE_UP[6] = vec3[6](vec3(0.0, -1.0, 0.0), vec3(0.0, -1.0, 0.0), vec3(0.0, 0.0, 1.0),
        vec3(0.0, 0.0, -1.0), vec3(0.0, -1.0, 0.0), vec3(0.0, -1.0, 0.0));

// The game's light curve: level 15 is 1, level 7 about a fifth.
float elarisBrightness(float level) {
    float f = clamp(level / 15.0, 0.0, 1.0);
    return f / (4.0 - 3.0 * f);
}

// A 16x16 lightmap over (block, sky) light.
vec3 elarisLightmap(sampler2D lightmap, vec2 light) {
    return texture(lightmap, (clamp(light, 0.0, 15.0) + 0.5) / 16.0).rgb;
}

// The flat normal of the surface at p, turned towards the camera.
vec3 elarisFlatNormal(vec3 p) {
    vec3 n = normalize(cross(dFdx(p), dFdy(p)));
    return dot(n, p) > 0.0 ? -n : n;
}

// One depth map at coord (texture space): 1 lit, 0 shadowed, filtered over up to samples taps.
float elarisShadowMap(sampler2D map, vec3 coord, float bias, int samples) {
    if (any(lessThan(coord, vec3(0.0))) || any(greaterThan(coord, vec3(1.0)))) return 1.0;
    int side = samples >= 16 ? 4 : samples >= 4 ? 2 : 1;
    vec2 texel = 1.0 / vec2(textureSize(map, 0));
    float lit = 0.0;
    for (int y = 0; y < side; y++) {
        for (int x = 0; x < side; x++) {
            vec2 offset = (vec2(x, y) - 0.5 * float(side - 1)) * texel;
            lit += step(coord.z - bias, texture(map, coord.xy + offset).r);
        }
    }
    return lit / float(side * side);
}

// The bias scale of a surface turned from the light: 1 facing it, growing with the slope.
float elarisSlope(float ndl, float slopeBias) {
    return 1.0 + slopeBias * clamp(sqrt(max(1.0 - ndl * ndl, 0.0)) / max(ndl, 0.05), 0.0, 8.0);
}

// The near and far cascades at p (in the matrices' space, n its normal there) at view depth
// distance: cascade = (near radius, far radius, near texel, far texel) in blocks, bias = (near
// bias, far bias, slope bias, blend start as a part of the near radius).
float elarisCascades(sampler2D nearMap, sampler2D farMap, mat4 nearMatrix, mat4 farMatrix, vec3 p, vec3 n,
                     float distance, float ndl, vec4 cascade, vec4 bias, int samples) {
    if (distance > cascade.y) return 1.0;
    float slope = elarisSlope(ndl, bias.z);
    float far = elarisShadowMap(farMap, (farMatrix * vec4(p + n * cascade.w, 1.0)).xyz, bias.y * slope, samples);
    if (distance > cascade.x) return far;
    float near = elarisShadowMap(nearMap, (nearMatrix * vec4(p + n * cascade.z, 1.0)).xyz, bias.x * slope, samples);
    return mix(near, far, smoothstep(cascade.x * bias.w, cascade.x, distance));
}

// The entity map around the camera: entity = (texel, bias, slope bias, radius).
float elarisEntityShadow(sampler2D map, mat4 matrix, vec3 p, vec3 n, float distance, float ndl, vec4 entity,
                         int samples) {
    if (distance > entity.w) return 1.0;
    return elarisShadowMap(map, (matrix * vec4(p + n * entity.x, 1.0)).xyz, entity.y * elarisSlope(ndl, entity.z),
            samples);
}

// Whether d (from a light of the given reach) is lit past the depth its atlas tile (rect) holds
// for the cube face d falls in; soft filters four taps.
float elarisLocalShadow(sampler2D atlas, vec4 rect, vec3 d, float reach, bool soft) {
    vec3 a = abs(d);
    int face = a.x >= a.y && a.x >= a.z ? (d.x > 0.0 ? 0 : 1) : a.y >= a.z ? (d.y > 0.0 ? 2 : 3) : (d.z > 0.0 ? 4 : 5);
    vec3 forward = ELARIS_FACE_DIR[face];
    vec3 side = normalize(cross(forward, ELARIS_FACE_UP[face]));
    vec3 up = cross(side, forward);
    float w = dot(forward, d);
    vec2 ndc = vec2(dot(side, d), dot(up, d)) / w;
    float near = 0.1;
    float far = max(near + 1.0, reach);
    vec2 texel = 1.0 / vec2(textureSize(atlas, 0));
    vec2 low = vec2(mix(rect.x, rect.z, float(face) / 6.0), rect.y) + texel;
    vec2 high = vec2(mix(rect.x, rect.z, float(face + 1) / 6.0), rect.w) - texel;
    vec2 uv = mix(low, high, ndc * 0.5 + 0.5);
    int taps = soft ? 2 : 1;
    float lit = 0.0;
    for (int y = 0; y < taps; y++) {
        for (int x = 0; x < taps; x++) {
            float depth = texture(atlas, clamp(uv + (vec2(x, y) - 0.5 * float(taps - 1)) * texel, low, high)).r * 2.0 - 1.0;
            float stored = 2.0 * far * near / (far + near - depth * (far - near));
            lit += step(w, stored + 0.08 + 0.03 * w);
        }
    }
    return lit / float(taps * taps);
}

// The local lights at p (normal n) from the atlas: the lights of the grid column's bits, each
// vec4 (centre, reach). rgb: their light, a: how shadowed the lit ones leave p (0 none, 1 all).
vec4 elarisLocalLights(sampler2D atlas, sampler2D grid, vec4 lights[8], vec4 rects[8], int count, vec3 p, vec3 n,
                       bool soft, bool shadows) {
    ivec2 size = textureSize(grid, 0);
    ivec2 cell = ivec2(floor(p.xz)) + size / 2;
    if (any(lessThan(cell, ivec2(0))) || any(greaterThanEqual(cell, size))) return vec4(0.0);
    int bits = int(texelFetch(grid, cell, 0).r * 255.0 + 0.5);
    vec3 light = vec3(0.0);
    float reached = 0.0, shadowed = 0.0;
    for (int i = 0; i < count && i < 8; i++) {
        if ((bits >> i & 1) == 0) continue;
        vec3 d = p + n * 0.05 - lights[i].xyz;
        float distance = length(d);
        if (distance >= lights[i].w) continue;
        float falloff = 1.0 - distance / lights[i].w;
        float lit = shadows ? elarisLocalShadow(atlas, rects[i], d, lights[i].w, soft) : 1.0;
        light += ELARIS_BLOCK_TINT * falloff * falloff * (0.35 + 0.65 * max(dot(n, -d / distance), 0.0)) * lit;
        reached += 1.0;
        shadowed += 1.0 - lit;
    }
    return vec4(light, reached > 0.0 ? shadowed / reached : 0.0);
}

// A quantity baked per face direction (PX to NZ volumes over the box from low, size blocks) at p
// with normal n: each face's value weighted by how much n points its way.
float elarisFaceVolumes(sampler3D px, sampler3D nx, sampler3D py, sampler3D ny, sampler3D pz, sampler3D nz,
                        vec3 p, vec3 n, vec3 low, vec3 size) {
    vec3 uvw = (p + n * 0.5 - low) / size;
    if (any(lessThan(uvw, vec3(0.0))) || any(greaterThan(uvw, vec3(1.0)))) return -1.0;
    vec3 positive = max(n, 0.0), negative = max(-n, 0.0);
    return positive.x * texture(px, uvw).r + negative.x * texture(nx, uvw).r
            + positive.y * texture(py, uvw).r + negative.y * texture(ny, uvw).r
            + positive.z * texture(pz, uvw).r + negative.z * texture(nz, uvw).r;
}

// The vanilla volume marched from p towards the light: 1 when no occluding block is met. The
// volume is sizeX * fine texels wide with its z slices of sizeY * fine rows stacked.
float elarisVolumeShadow(sampler2D volume, vec3 p, vec3 n, vec3 toLight, vec3 low, vec3 size, int fine) {
    float scale = float(max(fine, 1));
    ivec3 cells = ivec3(size * scale);
    vec3 start = (p + n * 0.1 - low) * scale;
    for (int i = 1; i <= 96; i++) {
        ivec3 cell = ivec3(floor(start + toLight * (float(i) * 0.5 * scale)));
        if (any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, cells))) return 1.0;
        if (texelFetch(volume, ivec2(cell.x, cell.y + cell.z * cells.y), 0).r > 0.5) return 0.0;
    }
    return 1.0;
}

// The block light test's lights (centre, emission over 15) at p: warm light falling off over
// the emission in blocks, weak enough that a pool of lava's blocks add up to a glow.
vec3 elarisTestLights(vec4 lights[16], int count, vec3 p, vec3 n) {
    vec3 light = vec3(0.0);
    for (int i = 0; i < count && i < 16; i++) {
        vec3 d = lights[i].xyz - p;
        float reach = max(lights[i].w * 15.0, 1.0);
        float falloff = max(1.0 - length(d) / reach, 0.0);
        light += ELARIS_BLOCK_TINT * falloff * falloff * (0.1 + 0.2 * max(dot(n, normalize(d)), 0.0));
    }
    return light;
}

// The sky component: the shadowless colour fogged as the sky capture asks (shape 0 spherical,
// 1 cylindrical; range = fog start and end in blocks).
vec4 elarisSkyComponent(vec3 color, vec3 p, vec4 fogColor, vec2 range, int shape) {
    float distance = shape == 0 ? length(p) : max(length(p.xz), abs(p.y));
    float fog = range.y > range.x ? smoothstep(range.x, range.y, distance) : 0.0;
    return vec4(mix(color, fogColor.rgb, fog * fogColor.a), 1.0);
}

// The motion output, as the upscaler input reads it: rg the previous minus the current position in
// uv (jitters, in uv, removed), b 1 where the history holds, a the writer (1 terrain, 2 an entity
// with its own vertex history).
vec4 elarisMotion(vec4 clip, vec4 previousClip, vec2 jitter, vec2 previousJitter, bool history, float writer) {
    vec2 current = clip.xy / clip.w * 0.5 + 0.5 - jitter;
    vec2 previous = previousClip.xy / previousClip.w * 0.5 + 0.5 - previousJitter;
    return history ? vec4(previous - current, 1.0, writer) : vec4(0.0, 0.0, 0.0, writer);
}
