package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Sets uniform values on a ShaderInstance before it is drawn. The values are stored on the
 * shader's own uniforms and uploaded when the shader is applied, so the shader need not be bound.
 * A uniform the program does not declare is skipped.
 */
public final class ScreenEffectUniforms {
    private ScreenEffectUniforms() {}

    /** Sets a GLSL int. */
    public static void integer(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_142617_(value);
    }

    /** Sets a GLSL float. */
    public static void scalar(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    /** Sets a GLSL vec2; integer sizes are passed as floats. */
    public static void pair(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }

    /** Sets a GLSL vec3. */
    public static void vector(ShaderInstance shader, String name, float x, float y, float z) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5889_(x, y, z);
    }

    /** Sets a GLSL mat4. */
    public static void matrix(ShaderInstance shader, String name, Matrix4f value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5679_(value);
    }
}
