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
    private static final RenderType SOLID = new RenderType("solid", null, VertexFormat.Mode.QUADS, () -> {}, () -> {});
    private static final RenderType CUTOUT = new RenderType("cutout", null, VertexFormat.Mode.QUADS, () -> {}, () -> {});
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null, VertexFormat.Mode.QUADS, () -> {}, () -> {});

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

    /** The chunk layers, which the level renderer draws with its own state. */
    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110463_() {
        return CUTOUT;
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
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
