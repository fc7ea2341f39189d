package me.jellysquid.mods.sodium.client.gl.shader.uniform;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniform: a uniform location of the bound program. */
public abstract class GlUniform<T> {
    protected final int index;

    protected GlUniform(int index) {
        this.index = index;
    }

    public abstract void set(T value);
}
