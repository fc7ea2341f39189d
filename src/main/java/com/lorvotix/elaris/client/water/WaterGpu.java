/*
 * Builds compute programs from named shader resources and wraps the calls the water passes repeat:
 * use, uniform lookup and dispatch with a memory barrier. Source text is read from the elaris
 * resources, and one common include is spliced in before compiling. The State class snapshots the
 * current program, image units 0 and 1 and unit 0's 2D-array binding, and puts them back on close.
 * array() allocates immutable 2D-array textures for the water data.
 */
package com.lorvotix.elaris.client.water;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/** Compute program and image state helpers for the water passes. */
final class WaterGpu implements AutoCloseable {
    final int program;
    /**
     * Locations by uniform name for this program only. A missing uniform caches -1, which GL
     * ignores in glUniform calls.
     */
    private final HashMap<String, Integer> locations = new HashMap<>();

    WaterGpu(String name) throws IOException {
        String source;
        // An IOException from either resource read propagates before any GL object exists.
        try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(
                new ResourceLocation("elaris", "shaders/water/" + name + ".comp"))) {
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        String directive = "#moj_import <elaris:water_high_common.glsl>";
        // Only this exact include line is expanded, and String.replace substitutes every
        // occurrence of it with the common file's text.
        if (source.contains(directive)) {
            try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(
                    new ResourceLocation("elaris", "shaders/include/water_high_common.glsl"))) {
                source = source.replace(directive, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        int shader = GL43.glCreateShader(GL43.GL_COMPUTE_SHADER);
        int linked = 0;
        try {
            GL43.glShaderSource(shader, source);
            GL43.glCompileShader(shader);
            // Compile and link failures throw with the driver's info log prefixed by the shader
            // name.
            if (GL43.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
                throw new IllegalStateException(name + ": " + GL43.glGetShaderInfoLog(shader));
            linked = GL43.glCreateProgram();
            GL43.glAttachShader(linked, shader);
            GL43.glLinkProgram(linked);
            if (GL43.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
                throw new IllegalStateException(name + ": " + GL43.glGetProgramInfoLog(linked));
            // program is assigned only after a successful link, and the catch deletes a program
            // whose link failed.
            program = linked;
        } catch (RuntimeException exception) {
            if (linked != 0) GL43.glDeleteProgram(linked);
            throw exception;
        } finally {
            // The shader object is deleted on every path. An attached shader is only flagged for
            // deletion, so the linked program keeps working.
            GL43.glDeleteShader(shader);
        }
    }

    int at(String name) {
        return locations.computeIfAbsent(name, ignored -> GL43.glGetUniformLocation(program, name));
    }

    void use() {
        GlStateManager._glUseProgram(program);
    }

    void groups(int x, int y, int z) {
        GL43.glDispatchCompute(x, y, z);
        // A barrier follows every dispatch so the next pass's image loads and texture fetches see
        // this dispatch's image stores.
        GL43.glMemoryBarrier(GL42.GL_TEXTURE_FETCH_BARRIER_BIT | GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
    }

    @Override
    public void close() {
        GL43.glDeleteProgram(program);
    }

    /** Captures and restores the state touched by water compute passes. */
    static final class State implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so the program and active unit are
         * captured before the constructor switches to unit 0.
         */
        final int program = GL43.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int active = GL43.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int array;
        final int[][] images = new int[2][6];

        State() {
            for (int i = 0; i < 2; i++) {
                int[] fields = { GL42.GL_IMAGE_BINDING_NAME, GL42.GL_IMAGE_BINDING_LEVEL, GL42.GL_IMAGE_BINDING_LAYERED,
                    GL42.GL_IMAGE_BINDING_LAYER, GL42.GL_IMAGE_BINDING_ACCESS, GL42.GL_IMAGE_BINDING_FORMAT };
                // Saves name, level, layered flag, layer, access and format for image units 0 and
                // 1, the only units the water passes rebind.
                for (int j = 0; j < fields.length; j++) images[i][j] = GL43.glGetIntegeri(fields[j], i);
            }
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            // The saved 2D-array binding is unit 0's, the unit on which WaterCaustics binds the
            // wave field.
            array = GL43.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        }

        @Override
        public void close() {
            // Images are restored first, then unit 0's array, then the program. The saved active
            // unit comes last so the switch to unit 0 does not persist.
            for (int i = 0; i < 2; i++) GL43.glBindImageTexture(i, images[i][0], images[i][1], images[i][2] != 0,
                    images[i][3], images[i][4], images[i][5]);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GL43.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
            GlStateManager._glUseProgram(program);
            GlStateManager._activeTexture(active);
        }
    }

    static int array(int format, int size, int layers, boolean mips) {
        int id = GL43.glGenTextures();
        GL43.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, id);
        // Eight levels when mips is set. GL rejects more than log2(size)+1 levels, so a size below
        // 128 gets no storage and fails the width check.
        GL43.glTexStorage3D(GL30.GL_TEXTURE_2D_ARRAY, mips ? 8 : 1, format, size, size, layers);
        if (GL43.glGetTexLevelParameteri(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_TEXTURE_WIDTH) != size) {
            GL43.glDeleteTextures(id);
            throw new IllegalStateException("Water array storage allocation failed");
        }
        GL43.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER,
            mips ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
        GL43.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL43.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL43.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        // The new texture is left bound to GL_TEXTURE_2D_ARRAY on the current unit.
        return id;
    }
}
