#version 330 core
// Minimum-tier GTAO; the algorithm is in include/gtao.glsl.

#moj_import <elaris:gtao.glsl>
