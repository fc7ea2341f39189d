package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: gives the vertex consumer for a render type. */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** A source with a buffer of its own for each type in the map and the shared buffer for the rest. */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    /**
     * Stand-in for MultiBufferSource.BufferSource. A buffer is begun when first handed out; ending a
     * batch draws it through its render type. The shared buffer belongs to the last type that asked
     * for it, and asking for another type ends that type's batch first.
     */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Set<BufferBuilder> started = new HashSet<>();
        private RenderType lastType;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        private BufferBuilder bufferFor(RenderType type) {
            BufferBuilder fixed = fixedBuffers.get(type);
            return fixed != null ? fixed : builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder buffer = bufferFor(type);
            if (buffer == builder) {
                if (lastType != null && lastType != type) {
                    m_109912_(lastType);
                }
                lastType = type;
            }
            if (started.add(buffer)) {
                buffer.m_166779_(type.mode, type.format);
            }
            return buffer;
        }

        public void m_109911_() {
            if (lastType != null) {
                m_109912_(lastType);
            }
        }

        public void m_109912_(RenderType type) {
            BufferBuilder buffer = bufferFor(type);
            boolean ownsShared = type == lastType;
            if (buffer == builder && !ownsShared) {
                return;
            }
            if (ownsShared) {
                lastType = null;
            }
            if (started.remove(buffer)) {
                type.end(buffer);
            }
        }
    }
}
