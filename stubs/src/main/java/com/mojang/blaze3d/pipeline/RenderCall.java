/** Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderCall: only the members Elaris uses. */
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
