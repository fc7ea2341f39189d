package me.jellysquid.mods.sodium.client.gl.shader;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniform;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ShaderBindingContext;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.GlProgram: a linked GL program and the
 * interface object built for it. Binding a uniform the program does not have throws IllegalArgumentException.
 */
public class GlProgram<T> implements ShaderBindingContext {
    private final int handle;
    private final ResourceLocation name;
    private T shaderInterface;
    private final List<String> missing = new ArrayList<>();
    private final List<String> bound = new ArrayList<>();

    private GlProgram(int handle, ResourceLocation name) {
        this.handle = handle;
        this.name = name;
    }

    public static Builder builder(ResourceLocation name) {
        return new Builder(name);
    }

    public T getInterface() {
        return shaderInterface;
    }

    public int handle() {
        return handle;
    }

    /** Stand-in hook: the names bindUniform looked up that the program does not have. */
    public List<String> missingUniforms() {
        return missing;
    }

    /** Stand-in hook: the names bindUniform found. */
    public List<String> boundUniforms() {
        return bound;
    }

    public void bind() {
        GlStateManager._glUseProgram(handle);
    }

    public void unbind() {
        GlStateManager._glUseProgram(0);
    }

    public void delete() {
        GL20.glDeleteProgram(handle);
    }

    @Override
    public <U extends GlUniform<?>> U bindUniform(String uniformName, IntFunction<U> factory) {
        int index = GL20.glGetUniformLocation(handle, uniformName);
        // A uniform name the program does not have throws IllegalArgumentException in this stub
        // and is also added to the missing list; Sodium throws NullPointerException here instead.
        if (index < 0) {
            missing.add(uniformName);
            throw new IllegalArgumentException("No active uniform " + uniformName + " in program " + name);
        }
        bound.add(uniformName);
        return factory.apply(index);
    }

    /** Stand-in for GlProgram.Builder: collects shaders and bindings, then links. Needs a GL context. */
    public static class Builder {
        private final ResourceLocation name;
        private final int program;

        private Builder(ResourceLocation name) {
            this.name = name;
            this.program = GL20.glCreateProgram();
        }

        public Builder attachShader(GlShader shader) {
            GL20.glAttachShader(program, shader.handle());
            return this;
        }

        public Builder bindFragmentData(String output, int index) {
            GL30.glBindFragDataLocation(program, index, output);
            return this;
        }

        public <U> GlProgram<U> link(Function<ShaderBindingContext, U> factory) {
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL20.GL_TRUE) {
                String log = GL20.glGetProgramInfoLog(program);
                GL20.glDeleteProgram(program);
                throw new RuntimeException("Shader program " + name + " failed to link: " + log);
            }
            GlProgram<U> linked = new GlProgram<>(program, name);
            linked.shaderInterface = factory.apply(linked);
            return linked;
        }
    }
}
