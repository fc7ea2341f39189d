/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexBuffer: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** A vertex array with its vertex and index buffers. Draws with whatever program is in use. */
public class VertexBuffer implements AutoCloseable {
    private final int usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    private VertexFormat.Mode mode;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
        this.usage = usage.glUsage;
        vertexBufferId = GL15.glGenBuffers();
        indexBufferId = GL15.glGenBuffers();
        arrayObjectId = GL30.glGenVertexArrays();
    }

    /** Binds this vertex array. */
    public void m_85921_() {
        GL30.glBindVertexArray(arrayObjectId);
    }

    /** Uploads the vertices and their quad indices into this (bound) vertex array. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        RenderSystem.assertOnRenderThread();
        GL30.glBindVertexArray(arrayObjectId);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer.vertices, usage);
        buffer.format.setupBufferState();
        mode = buffer.mode;
        indexCount = mode.indexCount(buffer.vertexCount);
        // For unsorted quads the game's VertexBuffer binds an index buffer that RenderSystem
        // shares; this stub builds and uploads its own on each upload, in the same order of six
        // indices per quad.
        IntBuffer indices = ByteBuffer.allocateDirect(indexCount * Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
        for (int quad = 0; quad * 4 < buffer.vertexCount - 3; quad++) {
            int first = quad * 4;
            indices.put(first).put(first + 1).put(first + 2).put(first + 2).put(first + 3).put(first);
        }
        indices.flip();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, usage);
    }

    /** Draws the uploaded vertices from the bound vertex array. */
    public void m_166882_() {
        if (indexCount > 0) GL11.glDrawElements(mode.primitive, indexCount, GL11.GL_UNSIGNED_INT, 0L);
    }

    public static void m_85931_() {
        GL30.glBindVertexArray(0);
    }

    @Override
    public void close() {
        if (arrayObjectId > 0) {
            GL30.glDeleteVertexArrays(arrayObjectId);
            GL15.glDeleteBuffers(vertexBufferId);
            GL15.glDeleteBuffers(indexBufferId);
            arrayObjectId = vertexBufferId = indexBufferId = 0;
        }
    }

    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW);

        final int glUsage;

        Usage(int glUsage) {
            this.glUsage = glUsage;
        }
    }
}
