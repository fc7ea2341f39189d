package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a render layer with its vertex
 * layout and the render state set up around its draws (given by whoever makes the type, e.g. the
 * stand-in client applying an entity shader). Map key by identity.
 */
public class RenderType {
    private final String name;
    final VertexFormat format;
    final VertexFormat.Mode mode;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** Finishes the buffer and draws it inside this type's render state. */
    void end(BufferBuilder buffer) {
        BufferBuilder.RenderedBuffer vertices = buffer.m_231175_();
        setupState.run();
        BufferUploader.m_231209_(vertices);
        clearState.run();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
