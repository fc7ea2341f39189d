/*
 * Keeps the nearest `limit` keys from a stream in a max-heap over (distance, key) held in parallel
 * arrays, with the worst kept entry at the root. Call begin, then offer repeatedly, then
 * sortedKeys, which empties the heap.
 */
package com.lorvotix.elaris.client.lighting;

/** Fixed-capacity streaming selector keeping the nearest keys; equal distances are ordered by key. */
public final class NearestSourceSelector {
    private long[] keys = new long[0];
    private double[] distances = new double[0];
    private int limit;
    private int size;

    public void begin(int requestedLimit) {
        limit = Math.max(0, requestedLimit);
        size = 0;
        // Arrays only grow and are reused; entries past size are ignored.
        if (keys.length < limit) {
            keys = new long[limit];
            distances = new double[limit];
        }
    }

    public void offer(long key, double distance) {
        if (limit == 0) return;
        if (size < limit) {
            int index = size++;
            while (index > 0) {
                int parent = (index - 1) >>> 1;
                if (!worse(distance, key, distances[parent], keys[parent])) break;
                keys[index] = keys[parent];
                distances[index] = distances[parent];
                index = parent;
            }
            keys[index] = key;
            distances[index] = distance;
        } else if (worse(distances[0], keys[0], distance, key)) {
            keys[0] = key;
            distances[0] = distance;
            siftDown();
        }
    }

    public long[] sortedKeys() {
        long[] result = new long[size];
        // Each pop removes the worst remaining entry, so filling from the end yields nearest
        // first.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = keys[0];
            if (--size > 0) {
                keys[0] = keys[size];
                distances[0] = distances[size];
                siftDown();
            }
        }
        return result;
    }

    private void siftDown() {
        int index = 0;
        long key = keys[0];
        double distance = distances[0];
        while (true) {
            int child = index * 2 + 1;
            if (child >= size) break;
            int right = child + 1;
            if (right < size && worse(distances[right], keys[right], distances[child], keys[child])) child = right;
            if (!worse(distances[child], keys[child], distance, key)) break;
            keys[index] = keys[child];
            distances[index] = distances[child];
            index = child;
        }
        keys[index] = key;
        distances[index] = distance;
    }

    private static boolean worse(double a, long ak, double b, long bk) {
        int compared = Double.compare(a, b);
        // Double.compare ranks NaN above every number, so NaN distances count as worst; on ties
        // the larger key is worse.
        return compared > 0 || compared == 0 && ak > bk;
    }
}
