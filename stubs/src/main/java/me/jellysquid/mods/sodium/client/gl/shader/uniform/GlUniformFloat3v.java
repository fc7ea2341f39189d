package me.jellysquid.mods.sodium.client.gl.shader.uniform;

import org.lwjgl.opengl.GL20;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat3v (a vec3). */
public class GlUniformFloat3v extends GlUniform<float[]> {
    public GlUniformFloat3v(int index) {
        super(index);
    }

    @Override
    public void set(float[] value) {
        if (value.length != 3) {
            throw new IllegalArgumentException("vec3 uniform needs 3 floats, got " + value.length);
        }
        GL20.glUniform3fv(index, value);
    }

    public void set(float x, float y, float z) {
        GL20.glUniform3f(index, x, y, z);
    }
}
