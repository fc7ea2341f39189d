package com.lorvotix.elaris.client.lighting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The surface geometry captured while sections are meshed. Each section mesh build opens a capture
 * on its chunk builder thread for the section origin; finishing it records the section as
 * captured, discarding it records nothing, and a capture left open by a build that threw is
 * replaced by that thread's next one. A column's captures go when it loads again or drops, and at
 * each tick those of columns the level no longer holds.
 */
public final class SurfaceGeometryService {
    private static final SurfaceGeometryService INSTANCE = new SurfaceGeometryService();

    /** The capture open on the calling meshing thread. */
    private final ThreadLocal<Capture> open = new ThreadLocal<>();
    private final AtomicInteger openCount = new AtomicInteger();
    private final Set<BlockPos> captured = ConcurrentHashMap.newKeySet();

    /** An open capture; origin is null for a section task that carries none. */
    private record Capture(@Nullable BlockPos origin) {}

    private SurfaceGeometryService() {}

    public static SurfaceGeometryService get() {
        return INSTANCE;
    }

    public void beginSectionCapture(@Nullable BlockPos sectionOrigin) {
        if (open.get() == null) openCount.incrementAndGet();
        open.set(new Capture(sectionOrigin));
    }

    /** Records the open capture's section; a capture without an origin has no section to record. */
    public void finishSectionCapture() {
        Capture capture = close();
        if (capture != null && capture.origin() != null) captured.add(capture.origin());
    }

    public void discardSectionCapture() {
        close();
    }

    public void removeChunk(int chunkX, int chunkZ) {
        captured.removeIf(origin -> origin.m_123341_() >> 4 == chunkX && origin.m_123343_() >> 4 == chunkZ);
    }

    public void tick(ClientLevel level) {
        captured.removeIf(origin -> !level.m_7726_().m_5563_(origin.m_123341_() >> 4, origin.m_123343_() >> 4));
    }

    public void clear() {
        captured.clear();
    }

    /** The origins of the captured sections. */
    public Set<BlockPos> capturedSections() {
        return Set.copyOf(captured);
    }

    /** How many meshing threads hold an open capture. */
    public int openCaptures() {
        return openCount.get();
    }

    private Capture close() {
        Capture capture = open.get();
        if (capture != null) {
            open.remove();
            openCount.decrementAndGet();
        }
        return capture;
    }
}
