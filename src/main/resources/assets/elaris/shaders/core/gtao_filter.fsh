#version 330 core
// Minimum-tier GTAO filter (single channel); the filter is in include/gtao_filter.glsl.

#define GTAO_SINGLE_CHANNEL
#moj_import <elaris:gtao_filter.glsl>
