#version 330 core
#extension GL_ARB_shading_language_420pack : require
// The solid entity receiver: the shared receiver with no alpha cutoff.
#moj_import <elaris:entity_receiver.glsl>
