package me.jellysquid.mods.sodium.client.gl.shader.uniform;

import org.lwjgl.opengl.GL20;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat. */
public class GlUniformFloat extends GlUniform<Float> {
    public GlUniformFloat(int index) {
        super(index);
    }

    @Override
    public void set(Float value) {
        setFloat(value);
    }

    public void setFloat(float value) {
        GL20.glUniform1f(index, value);
    }
}
