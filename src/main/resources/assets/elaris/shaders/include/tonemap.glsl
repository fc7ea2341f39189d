// The Elaris colour transform: the tone curve and grade of the three colour presets, imported by
// tonemap, taau_resolve and vulkan_present. Tonemap.configureColorTransform sets the uniforms.
// The input is the scene colour as drawn (display-referred, values above 1 allowed).

uniform int TonemapMode;        // colour preset ordinal 0..2 (FILMIC_NATURAL, FANTASY_VIBRANT, NORDIC_ATMOSPHERIC)
uniform float TonemapStrength;  // 0 = leave the colour as it is, 1 = full tonemap

// Narkowicz's fit of the ACES filmic curve.
vec3 elarisFilmicCurve(vec3 x) {
    return (x * (2.51 * x + 0.03)) / (x * (2.43 * x + 0.59) + 0.14);
}

vec3 elarisTonemap(vec3 hdr) {
    int mode = clamp(TonemapMode, 0, 2);
    // Per preset: exposure into the curve, saturation, white balance, contrast, black lift.
    float exposure = 0.45;
    float saturation = 1.05;
    vec3 tint = vec3(1.0);
    float contrast = 0.0;
    float lift = 0.0;
    if (mode == 1) {
        // Fantasy vibrant: brighter, more saturated, warm, punchier.
        exposure = 0.6; saturation = 1.35; tint = vec3(1.05, 1.0, 0.92); contrast = 0.3;
    } else if (mode == 2) {
        // Nordic atmospheric: cool, slightly desaturated, soft with lifted blacks.
        exposure = 0.4; saturation = 0.72; tint = vec3(0.9, 0.98, 1.1); contrast = -0.1; lift = 0.03;
    }
    vec3 linear = pow(max(hdr, 0.0), vec3(2.2));
    // Normalised so that white stays white: the curve adds the filmic toe and shoulder.
    vec3 mapped = elarisFilmicCurve(linear * exposure) / elarisFilmicCurve(vec3(exposure));
    float luma = dot(mapped, vec3(0.2126, 0.7152, 0.0722));
    mapped = max(mix(vec3(luma), mapped, saturation), 0.0) * tint;
    vec3 graded = pow(clamp(mapped, 0.0, 1.0), vec3(1.0 / 2.2));
    graded = mix(graded, graded * graded * (3.0 - 2.0 * graded), contrast);
    graded = lift + (1.0 - lift) * graded;
    return mix(hdr, clamp(graded, 0.0, 1.0), clamp(TonemapStrength, 0.0, 1.0));
}
