#version 330 core
// Material SSR for the medium and high tiers; misses sample the SkyCache cube (raw-bound to unit 10).

#define SSR_SKY_CACHE
#moj_import <elaris:material_ssr.glsl>
