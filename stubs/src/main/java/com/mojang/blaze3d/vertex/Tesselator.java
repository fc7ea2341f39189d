/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.Tesselator: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private final BufferBuilder builder;

    public Tesselator(int capacity) {
        builder = new BufferBuilder(capacity);
    }

    public BufferBuilder m_85915_() {
        return builder;
    }
}
