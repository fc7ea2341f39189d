package me.jellysquid.mods.sodium.client.render.chunk.shader;

import java.util.function.IntFunction;

import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniform;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.shader.ShaderBindingContext. */
public interface ShaderBindingContext {
    /** Throws IllegalArgumentException when the program has no active uniform of that name. */
    <U extends GlUniform<?>> U bindUniform(String name, IntFunction<U> factory);
}
