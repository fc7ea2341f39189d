/*
 * Keeps the most recent capacity timing samples in a ring, overwriting the oldest once full, while
 * count tracks every sample ever added. sortedAfterWarmup drops the earliest samples as warmup,
 * but only those still present in the ring, then sorts the rest. mean averages every retained
 * sample, including warmup samples.
 */
package com.lorvotix.elaris.client.pipeline;

import java.util.Arrays;

/** O(1) recording into a ring; warmup samples are discarded only when sorted. */
public final class BoundedTimingSamples {
    private final double[] values;
    private int cursor, size;
    private long count;

    public BoundedTimingSamples(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Positive sample capacity required");
        values = new double[capacity];
    }

    public void add(double value) {
        values[cursor] = value;
        cursor = (cursor + 1) % values.length;
        size = Math.min(size + 1, values.length);
        count++;
    }

    public int size() { return size; }

    public long count() { return count; }

    public double[] sortedAfterWarmup() {
        // The index of the oldest retained sample.
        int start = (cursor - size + values.length) % values.length;
        // The warmup is min(30, count/4) minus the samples already overwritten, never below zero.
        // With capacity 100: count 40 drops 10 and returns 30; count 110 drops 27 minus 10, so 17;
        // count 150 drops none.
        int warmup = (int) Math.max(0L, Math.min(30L, count / 4L) - (count - size));
        double[] retained = new double[size - warmup];
        for (int i = warmup; i < size; i++) retained[i - warmup] = values[(start + i) % values.length];
        Arrays.sort(retained);
        return retained;
    }

    /**
     * Once the ring is full all slots are retained, and before that the samples fill indices 0 to
     * size-1, so summing that range covers exactly the retained samples; an empty ring gives 0.
     */
    public double mean() {
        double sum = 0;
        for (int i = 0; i < size; i++) sum += values[i];
        return size == 0 ? 0 : sum / size;
    }
}
