package com.lorvotix.elaris.client.lighting;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** Accessor for a temporarily stored section origin. */
public interface SectionCaptureAccess {
    /**
     * Passing null clears the stored origin.
     */
    void elaris$setSectionOrigin(@Nullable BlockPos origin);

    @Nullable
    BlockPos elaris$getSectionOrigin();
}
