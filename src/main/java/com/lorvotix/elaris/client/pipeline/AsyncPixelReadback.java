/*
 * Runs glReadPixels into one of three pixel-pack buffers, each paired with a fence and a
 * caller-chosen tag, so a read can finish on the GPU without the caller waiting. poll checks
 * fences without blocking, copies the finished slot with the highest tag into the caller's buffer
 * and frees every finished slot. enqueue and poll both save and restore the pack-buffer binding,
 * and enqueue also restores the pixel-store pack state. close deletes every fence and buffer.
 */
package com.lorvotix.elaris.client.pipeline;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Fixed-capacity ring of pixel-pack buffers. Completed readbacks are copied out
 * and their mapping released before the slot can be reused.
 */
public final class AsyncPixelReadback implements AutoCloseable {
    private final Slot[] slots;
    /**
     * The fixed size of each pack buffer, which every read and every copy in poll uses.
     */
    private final int bytes;

    public AsyncPixelReadback(int bytes) {
        this.bytes = bytes;
        this.slots = new Slot[] { new Slot(), new Slot(), new Slot() };
    }

    /**
     * Returns false and drops the read when all three slots still hold a pending fence. The read
     * must fit in bytes, e.g. 1024x1024 RGBA bytes need 4,194,304.
     */
    public boolean enqueue(int width, int height, int format, int type, long tag) {
        for (Slot slot : slots) {
            if (slot.fence != 0L) continue;
            int binding = GL32.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            // The caller's pack parameters are read first so the finally block can put them back
            // even if a GL call throws.
            int[] names = new int[] {
                GL32.GL_PACK_ALIGNMENT, GL32.GL_PACK_ROW_LENGTH, GL32.GL_PACK_SKIP_ROWS,
                GL32.GL_PACK_SKIP_PIXELS, GL32.GL_PACK_IMAGE_HEIGHT, GL32.GL_PACK_SKIP_IMAGES,
                GL32.GL_PACK_SWAP_BYTES, GL32.GL_PACK_LSB_FIRST
            };
            int[] values = new int[names.length];
            for (int i = 0; i < names.length; ++i) values[i] = GL32.glGetInteger(names[i]);
            try {
                // A slot's buffer is allocated with the constructor's size on first use and reused
                // afterwards without reallocating.
                if (slot.pbo == 0) {
                    slot.pbo = GL32.glGenBuffers();
                    GL32.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
                    GL32.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, bytes, GL32.GL_STREAM_READ);
                } else {
                    GL32.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
                }
                // Alignment 1, every other pack parameter reset to zero.
                for (int i = 0; i < names.length; ++i) {
                    GL32.glPixelStorei(names[i], i == 0 ? 1 : 0);
                }
                // The zero offset writes into the bound pack buffer rather than client memory.
                GL32.glReadPixels(0, 0, width, height, format, type, 0L);
                slot.tag = tag;
                // The fence follows the read, so its signal means the buffer contents are
                // complete.
                slot.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                return true;
            } finally {
                for (int i = 0; i < names.length; ++i) GL32.glPixelStorei(names[i], values[i]);
                GL32.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, binding);
            }
        }
        return false;
    }

    /**
     * Returns the tag that was copied into destination, or 0 when none was. With finished tags 7
     * then 5 in slot order, only 7 is copied; with 5 then 7, both are copied and 7 ends up in
     * destination. A tag of 0 or below is never copied.
     */
    public long poll(ByteBuffer destination) {
        long newest = 0L;
        int binding = GL32.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            for (Slot slot : slots) {
                if (slot.fence == 0L) continue;
                // A zero timeout makes this a non-blocking check.
                int state = GL32.glClientWaitSync(slot.fence, 0, 0L);
                if (state != GL32.GL_TIMEOUT_EXPIRED) {
                    // On failure the exception is thrown before this slot's fence is deleted, so
                    // the slot stays occupied.
                    if (state == GL32.GL_WAIT_FAILED) {
                        throw new IllegalStateException("Shadow readback fence failed");
                    }
                    if (slot.tag > newest) {
                        GL32.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
                        ByteBuffer mapped = GL32.glMapBufferRange(
                            GL21.GL_PIXEL_PACK_BUFFER, 0L, bytes, GL30.GL_MAP_READ_BIT);
                        if (mapped == null) {
                            throw new IllegalStateException("Shadow readback mapping failed");
                        }
                        try {
                            // destination needs at least bytes of capacity, because the whole
                            // mapped range is copied and put overflows otherwise.
                            destination.clear();
                            destination.put(mapped);
                            destination.flip();
                        } finally {
                            GL32.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                        }
                        newest = slot.tag;
                    }
                    // Every finished slot is freed here, including older ones whose data was never
                    // copied.
                    GL32.glDeleteSync(slot.fence);
                    slot.fence = 0L;
                }
            }
            return newest;
        } finally {
            GL32.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, binding);
        }
    }

    @Override
    public void close() {
        for (Slot slot : slots) {
            if (slot.fence != 0L) GL32.glDeleteSync(slot.fence);
            if (slot.pbo != 0) GL32.glDeleteBuffers(slot.pbo);
            slot.fence = 0L;
            slot.pbo = 0;
        }
    }

    /**
     * A zero pbo means the buffer is not yet created; a zero fence means the slot is free.
     */
    private static final class Slot {
        int pbo;
        long fence;
        long tag;
    }
}
