package org.embeddedt.embeddium.impl.render.chunk.compile.tasks;

import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import net.minecraft.ReportedException;

/**
 * Stand-in for Embeddium's org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask: the
 * task that meshes one section. The stand-in does no meshing itself; execute runs the work it is given.
 */
public class ChunkBuilderMeshingTask {
    /** The section being meshed (a RenderSection), declared as Object like the Elaris accessor reads it. */
    private final Object render;

    public ChunkBuilderMeshingTask(RenderSection render) {
        this.render = render;
    }

    /** Runs {@code mesher} and returns its result; a failure comes out as the ReportedException from fillCrashInfo. */
    public Object execute(Supplier<?> mesher) {
        try {
            return mesher.get();
        } catch (RuntimeException e) {
            throw fillCrashInfo(e);
        }
    }

    public ReportedException fillCrashInfo(Throwable cause) {
        ReportedException exception = new ReportedException();
        exception.initCause(cause);
        return exception;
    }
}
