/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferBuilder: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Collects vertices in the layout of the format given to begin. Attributes the format lacks (the
 * stand-in formats have position, colour, UV0 and UV2 at most) are accepted and dropped.
 */
public class BufferBuilder implements VertexConsumer {
    private ByteBuffer buffer;
    private boolean building;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private float x, y, z, u, v;
    private final float[] color = {1F, 1F, 1F, 1F};
    private int lightU, lightV;

    public BufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        this.format = format;
        vertexCount = 0;
        buffer.clear();
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        ByteBuffer data = ByteBuffer.allocateDirect(vertexCount * format.vertexSize()).order(ByteOrder.nativeOrder());
        data.put(buffer.flip()).flip();
        buffer.clear();
        return new RenderedBuffer(data, format, mode, vertexCount);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color[0] = red / 255F;
        color[1] = green / 255F;
        color[2] = blue / 255F;
        color[3] = alpha / 255F;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        lightU = u;
        lightV = v;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    /**
     * The game's builder keeps these values as a fixed colour for the vertices that follow; this
     * stub ignores them.
     */
    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    /**
     * The game's builder writes each attribute as it is given and throws here if one is missing;
     * this stub writes the stored values in format order, so an unset attribute repeats the last
     * vertex's value.
     */
    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        if (buffer.remaining() < format.vertexSize()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        for (VertexFormat.Element element : format.elements()) {
            switch (element) {
                case POSITION -> buffer.putFloat(x).putFloat(y).putFloat(z);
                case COLOR -> buffer.putFloat(color[0]).putFloat(color[1]).putFloat(color[2]).putFloat(color[3]);
                case UV0 -> buffer.putFloat(u).putFloat(v);
                case UV2 -> buffer.putInt(lightU).putInt(lightV);
            }
        }
        vertexCount++;
    }

    /** The finished vertices of one begin/end. */
    public static final class RenderedBuffer {
        final ByteBuffer vertices;
        final VertexFormat format;
        final VertexFormat.Mode mode;
        final int vertexCount;

        RenderedBuffer(ByteBuffer vertices, VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
            this.vertices = vertices;
            this.format = format;
            this.mode = mode;
            this.vertexCount = vertexCount;
        }
    }
}
