package me.jellysquid.mods.sodium.client.gl.shader.uniform;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformMatrix4f. */
public class GlUniformMatrix4f extends GlUniform<Matrix4fc> {
    public GlUniformMatrix4f(int index) {
        super(index);
    }

    @Override
    public void set(Matrix4fc value) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(16);
            value.get(buffer);
            GL20.glUniformMatrix4fv(index, false, buffer);
        }
    }
}
