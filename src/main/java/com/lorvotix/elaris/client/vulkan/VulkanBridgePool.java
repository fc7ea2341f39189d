/*
 * Keeps at most two upscale bridges, one per input/output size, and returns the one that matches
 * each frame. If the pool is not empty, a new size must be requested repeatedly for 100,000,000
 * units of now before a bridge is built for it. A full pool, or a single bridge over 48 MiB, first
 * evicts an idle bridge. close closes every bridge and collects failures through CleanupActions.
 */
package com.lorvotix.elaris.client.vulkan;

import java.util.ArrayList;

/** Pool of at most two shared bridges keyed by frame size, with byte-bounded eviction. */
public final class VulkanBridgePool implements AutoCloseable {
    private record Size(int iw, int ih, int ow, int oh) {
        static Size of(VulkanFrameData frame) {
            return new Size(frame.inputWidth(), frame.inputHeight(),
                    frame.outputWidth(), frame.outputHeight());
        }
    }

    private record Entry(Size size, VulkanUpscaleBridge bridge) {
    }

    private final ArrayList<Entry> entries = new ArrayList<>(2);
    private final VulkanUpscaler backend;
    private final DlssModel model;
    private final boolean pipelined;
    private Entry active;
    private Size requested;
    private long requestedSince;
    private long hits;
    private long creations;

    public VulkanBridgePool(VulkanUpscaler backend, DlssModel model, boolean pipelined) {
        this.backend = backend;
        this.model = model;
        this.pipelined = pipelined;
    }

    /** A new size is only added after it has been requested steadily for a while; eviction closes only idle bridges. */
    public VulkanUpscaleBridge acquire(VulkanFrameData frame, long now) {
        Size size = Size.of(frame);
        for (Entry entry : entries) {
            if (entry.size.equals(size)) {
                // History is reset only when switching to a different cached size, not on repeated
                // hits of the same size.
                if (active != entry) {
                    entry.bridge.resetHistory();
                    active = entry;
                }
                // A hit cancels any pending request, so a later miss starts its delay from zero.
                requested = null;
                ++hits;
                return entry.bridge;
            }
        }
        if (!entries.isEmpty()) {
            // The first miss starts the timer, and a different size restarts it. For example,
            // after a request at now=0, a call at 50,000,000 returns null and a call at
            // 100,000,000 proceeds.
            if (!size.equals(requested)) {
                requested = size;
                requestedSince = now;
                return null;
            }
            if (now - requestedSince < 100_000_000L) {
                return null;
            }
            // 48 MiB is 50,331,648 bytes; a single smaller bridge is kept, and the pool grows to
            // two.
            if (entries.size() == 2 || (entries.size() == 1
                    && entries.get(0).bridge.sharedBytes() > 48L * 1024L * 1024L)) {
                Entry evicted = null;
                for (Entry entry : entries) {
                    if (entry.bridge.isIdle()) {
                        evicted = entry;
                        break;
                    }
                }
                // Returning null keeps requested and its start time, so later calls retry eviction
                // without waiting again.
                if (evicted == null) return null;
                entries.remove(evicted);
                if (active == evicted) active = null;
                evicted.bridge.close();
            }
        }
        // An empty pool skips the delay, so the first size gets a bridge immediately.
        VulkanUpscaleBridge bridge = VulkanUpscaleBridge.open(backend, model);
        if (pipelined) bridge.enablePipelining();
        Entry entry = new Entry(size, bridge);
        entries.add(entry);
        active = entry;
        requested = null;
        ++creations;
        return bridge;
    }

    public int sizeCount() {
        return entries.size();
    }

    public long hits() {
        return hits;
    }

    public long creations() {
        return creations;
    }

    /** Current shared bytes across every bridge in this pool. */
    public long sharedBytes() {
        long total = 0L;
        for (Entry entry : entries) {
            total += entry.bridge.sharedBytes();
        }
        return total;
    }

    @Override
    public void close() {
        CleanupActions cleanup = new CleanupActions();
        for (Entry entry : entries) {
            cleanup.run(entry.bridge::close);
        }
        // The pool is emptied before finish, so it stays empty even if finish throws the collected
        // failure.
        entries.clear();
        active = null;
        requested = null;
        cleanup.finish();
    }
}
