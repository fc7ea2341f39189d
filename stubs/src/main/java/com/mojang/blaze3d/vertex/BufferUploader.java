/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferUploader: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

/** Immediate draws through one reusable VertexBuffer per format. */
public final class BufferUploader {
    private static final Map<VertexFormat, VertexBuffer> IMMEDIATE = new HashMap<>();

    private BufferUploader() {}

    /** Unbinds the vertex array left bound by an earlier draw. */
    public static void m_231208_() {
        VertexBuffer.m_85931_();
    }

    /** Uploads and draws the vertices with the program in use (the caller has applied its shader). */
    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        RenderSystem.assertOnRenderThread();
        VertexBuffer target = IMMEDIATE.computeIfAbsent(buffer.format, format -> new VertexBuffer(VertexBuffer.Usage.STATIC));
        target.m_85921_();
        target.m_231221_(buffer);
        target.m_166882_();
        VertexBuffer.m_85931_();
    }
}
