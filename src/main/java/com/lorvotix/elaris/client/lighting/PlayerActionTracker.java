package com.lorvotix.elaris.client.lighting;

/**
 * Per-thread nesting counter marking code that runs on behalf of a player action. Nested begin/end
 * pairs keep the scope active until the outermost end. Callers should use try/finally so the scope
 * cannot leak.
 */
public final class PlayerActionTracker {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private PlayerActionTracker() {
    }

    public static void begin() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void end() {
        int depth = DEPTH.get();
        // Removing the value instead of storing 0 frees the thread slot. An unmatched end() leaves
        // the depth at 0, never negative.
        if (depth <= 1) DEPTH.remove();
        else DEPTH.set(depth - 1);
    }

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }
}
