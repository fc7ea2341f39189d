#version 330 core
// Minimum-tier material SSR; the trace is in include/material_ssr.glsl.

#moj_import <elaris:material_ssr.glsl>
