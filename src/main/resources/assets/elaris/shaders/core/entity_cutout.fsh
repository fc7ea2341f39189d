#version 330 core
#extension GL_ARB_shading_language_420pack : require
// The cutout and translucent entity and armor receivers: the shared receiver, nearly clear texels cut.
#define ELARIS_ALPHA_CUTOUT
#moj_import <elaris:entity_receiver.glsl>
