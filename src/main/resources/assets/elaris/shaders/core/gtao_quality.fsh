#version 330 core
// GTAO for the medium and high tiers; also writes PositionDepth at location 1 for the denoiser.

#define GTAO_POSITION_DEPTH
#moj_import <elaris:gtao.glsl>
