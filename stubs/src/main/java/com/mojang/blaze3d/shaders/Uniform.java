/** Stand-in for Blaze3D's com.mojang.blaze3d.shaders.Uniform: only the members Elaris uses. */
package com.mojang.blaze3d.shaders;

import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/**
 * One uniform of a shader program, typed as in the shader JSON ("int" or "float" with count 1..4,
 * "matrix2x2", "matrix3x3", "matrix4x4"). Setters store the values; upload() sends changed values
 * to the program in use (ShaderInstance.apply calls it). A setter of the other number kind
 * converts (an int written to a float uniform becomes a float, and back).
 */
public class Uniform {
    private static final List<String> TYPES = List.of("int", "float", "matrix2x2", "matrix3x3", "matrix4x4");

    private final String name;
    private final String type;
    private final int count;
    private final int location;
    private final int[] ints;
    private final float[] floats;
    private boolean dirty = true;

    /** Throws IllegalArgumentException for an unknown type or a count the type cannot have. */
    public Uniform(String name, String type, int count, int location) {
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Unknown uniform type " + type + " for " + name);
        int required = switch (type) {
            case "matrix2x2" -> 4;
            case "matrix3x3" -> 9;
            case "matrix4x4" -> 16;
            default -> count >= 1 && count <= 4 ? count : -1;
        };
        if (required != count) throw new IllegalArgumentException("Invalid count " + count + " for " + type + " uniform " + name);
        this.name = name;
        this.type = type;
        this.count = count;
        this.location = location;
        this.ints = type.equals("int") ? new int[count] : null;
        this.floats = ints == null ? new float[count] : null;
    }

    private void put(int index, float value) {
        if (index >= count) return;
        if (ints != null) ints[index] = (int) value;
        else floats[index] = value;
        dirty = true;
    }

    public void m_142617_(int value) {
        if (ints != null) {
            ints[0] = value;
            dirty = true;
        } else {
            put(0, value);
        }
    }

    public void m_5985_(float value) {
        put(0, value);
    }

    public void m_7971_(float x, float y) {
        put(0, x);
        put(1, y);
    }

    public void m_5889_(float x, float y, float z) {
        put(0, x);
        put(1, y);
        put(2, z);
    }

    public void m_5805_(float x, float y, float z, float w) {
        put(0, x);
        put(1, y);
        put(2, z);
        put(3, w);
    }

    /** Stores the matrix in GL (column-major) order; a 3x3 uniform takes its upper-left part. */
    public void m_5679_(Matrix4f matrix) {
        float[] values = count == 9 ? new Matrix3f().set(matrix).get(new float[9]) : matrix.get(new float[16]);
        for (int i = 0; i < values.length; i++) put(i, values[i]);
    }

    /** A new matrix holding a matrix4x4 uniform's values. */
    public Matrix4f m_166761_() {
        if (!type.equals("matrix4x4")) throw new IllegalStateException("Uniform " + name + " is not a matrix4x4");
        return new Matrix4f().set(floats);
    }

    /** Values given as numbers in the shader JSON: all of them, or one for every component. */
    public void setDefaults(float[] values) {
        for (int i = 0; i < count; i++) put(i, values.length == 1 ? values[0] : values[i]);
    }

    /** Sends the values, if changed, to the program in use. */
    public void upload() {
        if (!dirty) return;
        dirty = false;
        if (location < 0) return;
        if (ints != null) {
            switch (count) {
                case 1 -> GL20.glUniform1iv(location, ints);
                case 2 -> GL20.glUniform2iv(location, ints);
                case 3 -> GL20.glUniform3iv(location, ints);
                default -> GL20.glUniform4iv(location, ints);
            }
            return;
        }
        switch (type) {
            case "matrix2x2" -> GL20.glUniformMatrix2fv(location, false, floats);
            case "matrix3x3" -> GL20.glUniformMatrix3fv(location, false, floats);
            case "matrix4x4" -> GL20.glUniformMatrix4fv(location, false, floats);
            default -> {
                switch (count) {
                    case 1 -> GL20.glUniform1fv(location, floats);
                    case 2 -> GL20.glUniform2fv(location, floats);
                    case 3 -> GL20.glUniform3fv(location, floats);
                    default -> GL20.glUniform4fv(location, floats);
                }
            }
        }
    }
}
