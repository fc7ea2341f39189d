/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormat: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** An ordered list of vertex attributes; attribute i is bound to location i. */
public class VertexFormat {
    private final List<Element> elements;
    private final int vertexSize;

    VertexFormat(Element... elements) {
        this.elements = List.of(elements);
        int size = 0;
        for (Element element : elements) size += element.bytes;
        this.vertexSize = size;
    }

    public List<String> getElementAttributeNames() {
        return elements.stream().map(element -> element.attribute).toList();
    }

    List<Element> elements() {
        return elements;
    }

    int vertexSize() {
        return vertexSize;
    }

    /** Points the bound vertex array's attributes at the bound array buffer. */
    void setupBufferState() {
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            GL20.glEnableVertexAttribArray(i);
            if (element == Element.UV2) {
                GL30.glVertexAttribIPointer(i, element.count, GL11.GL_INT, vertexSize, offset);
            } else {
                GL20.glVertexAttribPointer(i, element.count, GL11.GL_FLOAT, false, vertexSize, offset);
            }
            offset += element.bytes;
        }
    }

    /** The attributes the stand-in formats use; all are stored as floats but UV2, the light (ints, as the game's shorts). */
    enum Element {
        POSITION("Position", 3),
        COLOR("Color", 4),
        UV0("UV0", 2),
        UV2("UV2", 2);

        final String attribute;
        final int count;
        final int bytes;

        Element(String attribute, int count) {
            this.attribute = attribute;
            this.count = count;
            this.bytes = count * Float.BYTES;
        }
    }

    public enum Mode {
        /** Four vertices per quad, drawn as two indexed triangles. */
        QUADS(GL11.GL_TRIANGLES, 4, 6);

        final int primitive;
        final int vertices;
        final int indices;

        Mode(int primitive, int vertices, int indices) {
            this.primitive = primitive;
            this.vertices = vertices;
            this.indices = indices;
        }

        int indexCount(int vertexCount) {
            return vertexCount / vertices * indices;
        }
    }
}
