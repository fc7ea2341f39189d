/*
 * Times named render passes on both CPU and GPU when the elaris.profile system property is true,
 * and prints per-pass statistics from report. begin issues a start timestamp query and records a
 * CPU start time under a fresh id. end issues the end query, records the CPU duration and queues
 * the span. poll, run by begin and report, reads finished spans in order and returns their query
 * pairs to the free pool. All state is static and unsynchronized, and every GL call needs the
 * current context.
 */
package com.lorvotix.elaris.client.pipeline;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * GPU/CPU pass profiler built on GL_TIMESTAMP queries. It does nothing unless
 * the JVM is started with {@code -Delaris.profile=true}.
 *
 * <p>Queries are <b>pooled</b> (reused once their results have been read) and
 * results are polled <b>lazily</b>: a span's result is only read once the
 * driver reports it as available, so polling never blocks the frame.</p>
 */
public final class RenderPassProfiler {

    /**
     * Read once at class load through Boolean.getBoolean, so changing the property later has no
     * effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("elaris.profile");

    /**
     * Spans that have ended but whose GPU results are not read yet, oldest first.
     */
    private static final ArrayDeque<Span> pending = new ArrayDeque<>();
    /**
     * Query-name pairs {start, end} ready for reuse.
     */
    private static final ArrayDeque<int[]> free = new ArrayDeque<>();
    private static final int SAMPLE_CAPACITY = 2048;
    /**
     * TreeMap, so report prints passes in name order.
     */
    private static final Map<String, BoundedTimingSamples> gpu = new TreeMap<>();
    private static final Map<String, BoundedTimingSamples> cpu = new TreeMap<>();

    private RenderPassProfiler() {
    }

    public static long begin(String name) {
        if (!ENABLED) return 0L;
        poll();
        // Returning 0 means no span, which end ignores. No new spans start while more than 1024
        // await results.
        if (!GL.getCapabilities().OpenGL33 || pending.size() > 1024) return 0L; // never balloon the pool
        int[] q = free.pollFirst();
        if (q == null) q = new int[]{GL15.glGenQueries(), GL15.glGenQueries()};
        GL33.glQueryCounter(q[0], GL33.GL_TIMESTAMP);
        // Ids start at 1, so 0 stays free to mean no span.
        long id = ++serial;
        active.put(id, new Span(name, q, System.nanoTime()));
        return id;
    }

    public static void end(long id) {
        if (id == 0L) return;
        Span s = active.remove(id);
        if (s == null) return;
        GL33.glQueryCounter(s.queries[1], GL33.GL_TIMESTAMP);
        // CPU time in milliseconds: nanoseconds times 1e-6, e.g. 2,500,000 ns gives 2.5 ms.
        cpu.computeIfAbsent(s.name, k -> new BoundedTimingSamples(SAMPLE_CAPACITY))
                .add((System.nanoTime() - s.cpuStart) * 1.0e-6);
        pending.add(s);
    }

    /** Drain finished queries in submission order without ever blocking the frame. */
    private static void poll() {
        while (!pending.isEmpty()) {
            Span s = pending.peek();
            // Only the end query's availability is checked, and the loop stops at the first
            // unfinished span, so results are consumed in submission order.
            if (GL15.glGetQueryObjecti(s.queries[1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            pending.remove();
            long start = GL33.glGetQueryObjecti64(s.queries[0], GL15.GL_QUERY_RESULT);
            long end = GL33.glGetQueryObjecti64(s.queries[1], GL15.GL_QUERY_RESULT);
            gpu.computeIfAbsent(s.name, k -> new BoundedTimingSamples(SAMPLE_CAPACITY))
                    .add(Math.max(0L, end - start) * 1.0e-6);
            free.add(s.queries);
        }
    }

    public static void report(String label) {
        if (!ENABLED) return;
        poll();
        // Only passes with GPU samples are printed; the CPU mean shows 0 when the pass has no CPU
        // samples.
        for (String n : gpu.keySet()) {
            BoundedTimingSamples g = gpu.get(n);
            BoundedTimingSamples c = cpu.get(n);
            double[] values = g.sortedAfterWarmup();
            if (values.length == 0) continue;
            System.out.printf(Locale.ROOT,
                    "[ElarisProfile] %s %s samples=%d GPU mean=%.3f p95=%.3f CPU mean=%.3f ms%n",
                    label, n, values.length, Arrays.stream(values).average().orElse(0.0),
                    values[(values.length - 1) * 95 / 100], c == null ? 0.0 : c.mean());
        }
        // Both maps are emptied after printing, so each report covers only spans since the
        // previous one.
        gpu.clear();
        cpu.clear();
    }

    public static void release() {
        if (!ENABLED) return;
        for (Span s : pending) {
            GL15.glDeleteQueries(s.queries[0]);
            GL15.glDeleteQueries(s.queries[1]);
        }
        for (int[] q : free) {
            GL15.glDeleteQueries(q[0]);
            GL15.glDeleteQueries(q[1]);
        }
        // Spans begun but never ended also own queries and are deleted here.
        for (Span s : active.values()) {
            GL15.glDeleteQueries(s.queries[0]);
            GL15.glDeleteQueries(s.queries[1]);
        }
        pending.clear();
        free.clear();
        active.clear();
        gpu.clear();
        cpu.clear();
    }

    // -- internals -------------------------------------------------------

    private record Span(String name, int[] queries, long cpuStart) {
    }

    private static final Map<Long, Span> active = new HashMap<>();
    private static long serial;
}
