/*
 * Records each entity's vertex positions per render type so the previous frame's positions can be
 * given to a shader as a texture buffer. begin wraps the caller's buffer source so that each
 * consumer is a Recorder, which copies positions and hashes UVs into a Layer while forwarding to a
 * private BufferSource. finish flushes each touched type with that layer set as drawing, then
 * commits it as history. bind uploads that history to texture unit 31, unbind restores the
 * binding, and trim and clear drop entries. All state is static, so only one entity is recorded at
 * a time.
 */
package com.lorvotix.elaris.client.temporal;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public final class EntityGeometryHistory {
    /**
     * The 16,384-vertex cap matches the 16,384 vec4 texels the upload buffer holds.
     */
    private static final int MAX_VERTICES = 16_384, UNIT = 31;
    private static final long BUDGET = 8L * 1024L * 1024L;
    /**
     * Access-ordered, so trim visits the least recently accessed entities first.
     */
    private static final LinkedHashMap<Entity, Entry> entries = new LinkedHashMap<>(32, .75f, true);
    private static final LinkedHashMap<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
    /**
     * Render types touched by the entity being recorded. The first use of a type resets its layer.
     */
    private static final LinkedHashSet<RenderType> used = new LinkedHashSet<>();
    private static MultiBufferSource.BufferSource source;
    private static Entry current;
    private static Layer drawing;
    private static int texture, buffer, savedTexture, savedActive;
    private static boolean bound;
    private static FloatBuffer upload;
    private static final Matrix4f identity = new Matrix4f();

    private static final class Entry {
        final LinkedHashMap<RenderType, Layer> layers = new LinkedHashMap<>();
        long lastFrame;

        long bytes() {
            long result = 0L;
            for (Layer layer : layers.values()) {
                result += layer.bytes();
            }
            return result;
        }
    }

    private static final class Layer {
        /**
         * positions fills during the current frame and previous holds the last committed one. Both
         * are flat x, y, z triples that start at 384 floats, which is 128 vertices.
         */
        float[] previous = new float[0], positions = new float[384];
        int previousCount, count;
        long previousHash, hash, frame, previousFrame;
        boolean valid = true;
        float previousJitterX, previousJitterY, jitterX, jitterY;
        final Matrix4f previousMatrix = new Matrix4f(), matrix = new Matrix4f();
        Recorder recorder;

        /**
         * hash starts at 1 and the recorder folds every UV into it, so equal hashes mean the same
         * UV sequence.
         */
        void begin(long now) {
            count = 0;
            hash = 1L;
            valid = true;
            frame = now;
        }

        /**
         * Writes at slot count, which only the recorder's m_5752_ advances. Past the cap or on a
         * non-finite coordinate, the layer is marked invalid and nothing is stored.
         */
        void vertex(double x, double y, double z) {
            if (count >= MAX_VERTICES || !Double.isFinite(x + y + z)) {
                valid = false;
                return;
            }
            if (count * 3 + 3 > positions.length) {
                positions = Arrays.copyOf(positions, Math.min(MAX_VERTICES * 3, positions.length * 2));
            }
            int i = count * 3;
            positions[i] = (float) x;
            positions[i + 1] = (float) y;
            positions[i + 2] = (float) z;
        }

        // History is usable only if the previous frame drew the same vertex layout.
        boolean continuous() {
            // The frames must be consecutive, for example committed at 41 and now 42. An invalid
            // or empty previous frame never continues.
            return valid && previousFrame == frame - 1L && previousCount == count && previousHash == hash && previousCount > 0;
        }

        /**
         * Swaps the arrays so this frame becomes history without copying. An invalid frame stores
         * count 0, so the next frame cannot be continuous.
         */
        void commit() {
            float[] swap = previous;
            previous = positions;
            positions = swap.length == 0 ? new float[384] : swap;
            previousCount = valid ? Math.min(count, MAX_VERTICES) : 0;
            previousHash = hash;
            previousFrame = frame;
            previousMatrix.set(matrix);
            previousJitterX = jitterX;
            previousJitterY = jitterY;
        }

        long bytes() {
            return ((long) previous.length + positions.length) * 4L;
        }
    }

    public static boolean canTrack(Entity entity) {
        // Refused while capture is inactive, while another entity sits between begin and finish,
        // or when m_142038_ is true. Only renderers whose class lies in
        // net.minecraft.client.renderer.entity are tracked.
        if (!GeometryMotionCapture.active() || current != null || entity.m_142038_()) return false;
        String renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity).getClass().getName();
        return renderer.startsWith("net.minecraft.client.renderer.entity.");
    }

    public static MultiBufferSource begin(Entity entity, MultiBufferSource original) {
        // When the caller's source is a BufferSource, its m_109911_ runs before recording starts.
        if (original instanceof MultiBufferSource.BufferSource buffers) buffers.m_109911_();
        if (source == null) source = MultiBufferSource.m_109900_(builders, new BufferBuilder(2048));
        current = entries.computeIfAbsent(entity, ignored -> new Entry());
        current.lastFrame = GeometryMotionCapture.frame();
        used.clear();
        return type -> {
            if (!builders.containsKey(type)) {
                // Past 64 render types the frame is invalidated and the original consumer is
                // returned, so that geometry is drawn but not recorded.
                if (builders.size() >= 64) {
                    GeometryMotionCapture.invalidateFrame();
                    return original.m_6299_(type);
                }
                builders.put(type, new BufferBuilder(2048));
            }
            Layer layer = current.layers.computeIfAbsent(type, ignored -> new Layer());
            // Later requests for the same type append to the same frame instead of resetting it.
            if (used.add(type)) layer.begin(GeometryMotionCapture.frame());
            VertexConsumer delegate = source.m_6299_(type);
            if (layer.recorder == null) layer.recorder = new Recorder(layer);
            layer.recorder.delegate = delegate;
            return layer.recorder;
        };
    }

    public static void finish() {
        if (current == null) return;
        try {
            // drawing is set before the flush so that bind, if reached during it, sees this layer.
            // commit runs afterwards, so bind still reads last frame's history, and the matrix and
            // jitter it captures get committed.
            for (RenderType type : used) {
                drawing = current.layers.get(type);
                source.m_109912_(type);
                drawing.commit();
            }
        } finally {
            drawing = null;
            current = null;
            used.clear();
            unbind();
        }
    }

    static void bind(ShaderInstance shader, int matrixLocation, int historyLocation, int countLocation, int samplerLocation, int jitterLocation) {
        Layer layer = drawing;
        // Without continuity and TemporalUpscaler.sdkHistoryValid(), the shader gets flag 0, count
        // 0, zero jitter and the identity matrix.
        boolean valid = layer != null && layer.continuous() && TemporalUpscaler.sdkHistoryValid();
        GL31.glUniform1i(historyLocation, valid ? 1 : 0);
        GL31.glUniform1i(countLocation, valid ? layer.previousCount : 0);
        GL31.glUniform1i(samplerLocation, UNIT);
        GL31.glUniform2f(jitterLocation, valid ? layer.previousJitterX : 0, valid ? layer.previousJitterY : 0);
        GeometryMotionCapture.matrix(matrixLocation, valid ? layer.previousMatrix : identity);
        // Saves the active unit and unit 31's buffer texture for unbind to restore.
        savedActive = GL13.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        savedTexture = GL13.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        if (texture == 0) {
            texture = GL13.glGenTextures();
            buffer = GL31.glGenBuffers();
        }
        // The texture-buffer binding is put back after the upload.
        int oldBuffer = GL13.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        GL31.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        if (upload == null) upload = BufferUtils.createFloatBuffer(MAX_VERTICES * 4);
        upload.clear();
        // Previous positions are uploaded as vec4 texels; a single dummy texel when there is no history.
        if (valid) {
            for (int i = 0; i < layer.previousCount * 3; i += 3) {
                upload.put(layer.previous[i]).put(layer.previous[i + 1]).put(layer.previous[i + 2]).put(1f);
            }
        } else {
            upload.put(0f).put(0f).put(0f).put(1f);
        }
        upload.flip();
        GL31.glBufferData(GL31.GL_TEXTURE_BUFFER, upload, GL15.GL_STREAM_DRAW);
        GL13.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, buffer);
        GL31.glBindBuffer(GL31.GL_TEXTURE_BUFFER, oldBuffer);
        GL13.glActiveTexture(savedActive);
        bound = true;
        // Captures this frame's matrix, the product of the shader's f_173309_ and f_173308_
        // values, along with the jitter, and commit later moves both into the previous slots. If
        // either value is missing, the layer is invalid and its history is skipped next frame.
        if (layer != null) {
            if (shader.f_173309_ == null || shader.f_173308_ == null) {
                layer.valid = false;
            } else {
                layer.matrix.set(shader.f_173309_.m_166761_()).mul(new Matrix4f().set(shader.f_173308_.m_166761_()));
            }
            layer.jitterX = TemporalUpscaler.sdkJitterX();
            layer.jitterY = TemporalUpscaler.sdkJitterY();
        }
    }

    static void unbind() {
        if (!bound) return;
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        GL13.glBindTexture(GL31.GL_TEXTURE_BUFFER, savedTexture);
        GL13.glActiveTexture(savedActive);
        bound = false;
    }

    static void trim(long frame) {
        long bytes = 0L;
        for (Entry entry : entries.values()) bytes += entry.bytes();
        var iterator = entries.entrySet().iterator();
        // An entry is kept only while the total stays within 8 MiB, the map holds at most 256
        // entries and the entity was seen within 120 frames. Otherwise it is removed and its bytes
        // subtracted, so oldest-first eviction stops once size and count fit, but stale entries
        // are still removed.
        while (iterator.hasNext()) {
            var item = iterator.next();
            long size = item.getValue().bytes();
            if (bytes <= BUDGET && entries.size() <= 256 && frame - item.getValue().lastFrame <= 120L) continue;
            iterator.remove();
            bytes -= size;
        }
    }

    public static void clear() {
        // Frees the GL objects and all history, and the next bind creates new ones.
        unbind();
        entries.clear();
        used.clear();
        builders.clear();
        source = null;
        current = null;
        drawing = null;
        if (texture != 0) GL13.glDeleteTextures(texture);
        if (buffer != 0) GL31.glDeleteBuffers(buffer);
        buffer = 0;
        texture = 0;
    }

    private static final class Recorder implements VertexConsumer {
        final Layer layer;
        VertexConsumer delegate;

        Recorder(Layer layer) {
            this.layer = layer;
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            layer.vertex(x, y, z);
            delegate.m_5483_(x, y, z);
            return this;
        }

        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r, g, b, a);
            return this;
        }

        public VertexConsumer m_7421_(float u, float v) {
            // Both UV bit patterns are folded in with a multiplier of 31, so the order of the
            // values changes the hash as well as the values themselves.
            layer.hash = layer.hash * 31L + Float.floatToIntBits(u);
            layer.hash = layer.hash * 31L + Float.floatToIntBits(v);
            delegate.m_7421_(u, v);
            return this;
        }

        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        public void m_5752_() {
            // Advancing count here closes the slot that m_5483_ wrote.
            layer.count++;
            delegate.m_5752_();
        }

        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
