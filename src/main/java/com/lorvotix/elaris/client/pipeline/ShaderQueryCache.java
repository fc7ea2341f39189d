/*
 * Memoises uniform and fragment output locations per ShaderInstance and name, calling
 * glGetUniformLocation or glGetFragDataLocation only on the first request for each pair.
 */
package com.lorvotix.elaris.client.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Caches GLSL uniform and fragment output locations per shader instance.
 */
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class ShaderQueryCache {
    /**
     * Weak keys let a discarded ShaderInstance drop its cached locations.
     */
    private static final Map<ShaderInstance, Map<String, Integer>> uniforms = new WeakHashMap<>();
    private static final Map<ShaderInstance, Map<String, Integer>> outputs = new WeakHashMap<>();

    private ShaderQueryCache() {
    }

    public static int uniform(ShaderInstance shader, String name) {
        Map<String, Integer> cached = uniforms.get(shader);
        if (cached == null) {
            cached = new HashMap<>();
            uniforms.put(shader, cached);
        }
        Integer location = cached.get(name);
        if (location == null) {
            // The program id comes from m_108943_; a name the program lacks yields -1 from GL,
            // which is cached too, so repeated misses are not re-queried.
            location = GL20.glGetUniformLocation(shader.m_108943_(), name);
            cached.put(name, location);
        }
        return location;
    }

    public static int output(ShaderInstance shader, String name) {
        Map<String, Integer> cached = outputs.get(shader);
        if (cached == null) {
            cached = new HashMap<>();
            outputs.put(shader, cached);
        }
        Integer location = cached.get(name);
        if (location == null) {
            location = GL30.glGetFragDataLocation(shader.m_108943_(), name);
            cached.put(name, location);
        }
        return location;
    }

    /**
     * RenderResourceLifecycle.release calls this; afterwards every location is looked up again on
     * first use.
     */
    public static void clear() {
        uniforms.clear();
        outputs.clear();
    }
}
