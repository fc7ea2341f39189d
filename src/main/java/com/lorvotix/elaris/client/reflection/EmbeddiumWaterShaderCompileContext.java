package com.lorvotix.elaris.client.reflection;

import java.util.function.Supplier;

/**
 * The context of an Embeddium terrain program compile: whether the program being built is the
 * fallback that replaces a failed water or terrain program (the plain program, without the Elaris
 * permutation).
 */
public final class EmbeddiumWaterShaderCompileContext {
    private static boolean fallback;

    private EmbeddiumWaterShaderCompileContext() {}

    /** True while a fallback program's shader interface is being built. */
    public static boolean isFallback() {
        return fallback;
    }

    /** Builds the fallback program; isFallback answers true while compile runs. */
    public static <T> T compileFallback(Supplier<T> compile) {
        fallback = true;
        try {
            return compile.get();
        } finally {
            fallback = false;
        }
    }
}
