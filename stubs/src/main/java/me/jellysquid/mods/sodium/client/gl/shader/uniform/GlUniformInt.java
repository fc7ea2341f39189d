package me.jellysquid.mods.sodium.client.gl.shader.uniform;

import org.lwjgl.opengl.GL20;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformInt. */
public class GlUniformInt extends GlUniform<Integer> {
    public GlUniformInt(int index) {
        super(index);
    }

    @Override
    public void set(Integer value) {
        setInt(value);
    }

    public void setInt(int value) {
        GL20.glUniform1i(index, value);
    }
}
