package me.jellysquid.mods.sodium.client.gl.shader;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL20;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.GlShader: one compiled GL shader object. */
public class GlShader {
    private final int handle;

    /** Compiles {@code source} as a shader of the GL type given (GL_VERTEX_SHADER, GL_FRAGMENT_SHADER). Needs a GL context. */
    public GlShader(int glType, ResourceLocation name, String source) {
        this.handle = GL20.glCreateShader(glType);
        GL20.glShaderSource(handle, source);
        GL20.glCompileShader(handle);
        if (GL20.glGetShaderi(handle, GL20.GL_COMPILE_STATUS) != GL20.GL_TRUE) {
            String log = GL20.glGetShaderInfoLog(handle);
            GL20.glDeleteShader(handle);
            throw new RuntimeException("Shader compilation failed for " + name + ": " + log);
        }
    }

    public int handle() {
        return handle;
    }

    public void delete() {
        GL20.glDeleteShader(handle);
    }
}
