package com.lorvotix.elaris.client.vulkan;

/** Cleanup accumulator where every cleanup action runs even if an earlier action fails. */
public final class CleanupActions {
    /**
     * Holds the first failure; later failures are attached to it as suppressed so none are lost.
     */
    private RuntimeException failure;

    public void run(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError first) {
            if (failure == null) {
                failure = new IllegalStateException("GPU resource cleanup failed", first);
            } else {
                failure.addSuppressed(first);
            }
        }
    }

    public void finish() {
        if (failure != null) {
            throw failure;
        }
    }
}
