/*
 * Returns the overlap area of two rectangles given as position and size; edges are widened to long
 * so sums cannot overflow int, and disjoint spans clamp to zero.
 */
package com.lorvotix.elaris.client.temporal;

/** Computes clamped screen-space intersection areas. */
public final class ScreenIntersection {

    private ScreenIntersection() {
    }

    public static long area(int ax, int ay, int aw, int ah,
                            int bx, int by, int bw, int bh) {
        long left = Math.max(ax, bx);
        long top = Math.max(ay, by);
        long right = Math.min((long) ax + aw, (long) bx + bw);
        long bottom = Math.min((long) ay + ah, (long) by + bh);
        return Math.max(0L, right - left) * Math.max(0L, bottom - top);
    }
}
