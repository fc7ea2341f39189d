package com.lorvotix.elaris.client.reflection;

/**
 * The context of an Embeddium terrain program compile: whether the program being built is the
 * fallback that replaces a failed water or terrain program. No fallback program is compiled until
 * the Elaris terrain shaders come in, so no compile is a fallback yet.
 */
public final class EmbeddiumWaterShaderCompileContext {
    private EmbeddiumWaterShaderCompileContext() {}

    /** True while a fallback program's shader interface is being built. */
    public static boolean isFallback() {
        return false;
    }
}
