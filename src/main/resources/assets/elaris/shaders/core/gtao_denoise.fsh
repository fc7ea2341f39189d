#version 330 core
// GTAO denoiser for the medium and high tiers (visibility and bent normal, temporal history at high);
// the filter is in include/gtao_filter.glsl.

#moj_import <elaris:gtao_filter.glsl>
