/*
 * Runs the GPU caustics pipeline for high water, turning the wave field and the water body map
 * into a filtered 256×256 light texture. The constructor compiles three compute programs and
 * allocates two textures. Each update() runs three passes in order: clear, project and filter.
 * clear() runs only the clear and filter passes, and the cleared flag stops it from repeating
 * until the next update(). Callers read the filtered texture id through texture(), and close()
 * frees everything.
 */
package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.client.pipeline.TextureUploadState;
import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

/** Projects light through the wave field into a filtered caustic texture. */
final class WaterCaustics implements AutoCloseable {
    /**
     * 256×256 single-level R32UI image that the projection pass writes into; zero before
     * allocation and after close().
     */
    private int accumulated;
    private int result;
    private WaterGpu clear;
    private WaterGpu project;
    private WaterGpu filter;
    /**
     * True once clear() has dispatched since the last update(), so repeated clear() calls skip GPU
     * work.
     */
    private boolean cleared;

    WaterCaustics() throws IOException {
        // Both states are closed after the inner catch, so GL bindings are restored even when
        // construction fails and close() has already run.
        try (var state = new WaterGpu.State(); var upload = new TextureUploadState()) {
            try {
                clear = new WaterGpu("caustics_clear");
                project = new WaterGpu("caustics_project");
                filter = new WaterGpu("caustics_filter");
                accumulated = GL43.glGenTextures();
                upload.bind(accumulated);
                GL43.glTexStorage2D(GL11.GL_TEXTURE_2D, 1, GL30.GL_R32UI, 256, 256);
                // Reading back the level-0 width confirms that glTexStorage2D really allocated,
                // since a failed call leaves no storage and a different width.
                if (GL43.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != 256)
                    throw new IllegalStateException("Caustic accumulation allocation failed");

                result = GL43.glGenTextures();
                upload.bind(result);
                GL43.glTexStorage2D(GL11.GL_TEXTURE_2D, 1, GL30.GL_RG16F, 256, 256);
                if (GL43.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != 256)
                    throw new IllegalStateException("Caustic filtering allocation failed");
                GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            } catch (IOException | RuntimeException exception) {
                // close() skips zero ids and null programs, so it frees only what was created
                // before the failure.
                close();
                throw exception;
            }
        }
    }

    void update(WaterWaveField waves, WaterBodyCache bodies, Vector3f light) {
        cleared = false;
        // The passes depend on each other. clear writes the accumulation image. project samples
        // the wave array on unit 0, reads the layered body map on image unit 0 and read-writes
        // accumulation on image unit 1. filter then reads accumulation and writes the RG16F
        // result. The barrier in groups() lets each pass see the previous one's stores.
        clear.use();
        GL43.glBindImageTexture(1, accumulated, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32UI);
        clear.groups(32, 32, 1);

        project.use();
        GL43.glUniform3f(project.at("LightDirection"), light.x, light.y, light.z);
        GL43.glUniform2f(project.at("Origin"), bodies.originX(), bodies.originZ());
        GL43.glUniform1i(project.at("WaveField"), 0);
        // Switched through GlStateManager so its tracked active unit agrees with GL before the
        // wave array is bound.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL43.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, waves.texture());
        GL43.glBindImageTexture(0, bodies.texture(), 0, true, 0, GL15.GL_READ_ONLY, GL30.GL_RGBA32F);
        GL43.glBindImageTexture(1, accumulated, 0, false, 0, GL15.GL_READ_WRITE, GL30.GL_R32UI);
        project.groups(64, 64, 1);

        filter.use();
        GL43.glBindImageTexture(0, accumulated, 0, false, 0, GL15.GL_READ_ONLY, GL30.GL_R32UI);
        GL43.glBindImageTexture(1, result, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_RG16F);
        filter.groups(32, 32, 1);
    }

    void clear() {
        // With no update() in between, the result already holds the filtered output of a clear
        // pass, so nothing is dispatched.
        if (cleared) return;
        clear.use();
        GL43.glBindImageTexture(1, accumulated, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32UI);
        clear.groups(32, 32, 1);
        filter.use();
        GL43.glBindImageTexture(0, accumulated, 0, false, 0, GL15.GL_READ_ONLY, GL30.GL_R32UI);
        GL43.glBindImageTexture(1, result, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_RG16F);
        filter.groups(32, 32, 1);
        cleared = true;
    }

    int texture() {
        return result;
    }

    @Override
    public void close() {
        if (accumulated != 0) GL43.glDeleteTextures(accumulated);
        if (result != 0) GL43.glDeleteTextures(result);
        // Ids are zeroed and programs nulled, so a second close() deletes nothing.
        accumulated = 0;
        result = 0;
        if (clear != null) clear.close();
        if (project != null) project.close();
        if (filter != null) filter.close();
        clear = project = filter = null;
    }
}
