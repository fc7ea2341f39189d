/*
 * Binds a cubemap to a chosen texture unit for a shader and restores the unit's earlier cubemap
 * when closed. The constructor records the active unit and the cubemap already bound on the target
 * unit, so it must run before any bind. bind points the named sampler uniform at the unit through
 * glUniform1i, which acts on the current program, so the shader must already be in use. The active
 * unit is put back after every call.
 */
package com.lorvotix.elaris.client.pipeline;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/** Temporarily binds a cubemap sampler on a texture unit without altering the caller's active texture. */
public final class CubeSamplerBinding implements AutoCloseable {
    private final int unit;
    private final int active;
    /**
     * Restored by close even if bind was called several times with different textures.
     */
    private final int previous;

    public CubeSamplerBinding(int unit) {
        this.unit = unit;
        this.active = GL20.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL20.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        this.previous = GL20.glGetInteger(GL13.GL_TEXTURE_BINDING_CUBE_MAP);
        GL20.glActiveTexture(active);
    }

    /**
     * The uniform location comes from ShaderQueryCache, and the sampler is given the unit index,
     * not the texture name.
     */
    public void bind(ShaderInstance shader, String name, int texture) {
        GL20.glActiveTexture(GL13.GL_TEXTURE0 + this.unit);
        GL20.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, texture);
        GL20.glUniform1i(ShaderQueryCache.uniform(shader, name), this.unit);
        GL20.glActiveTexture(active);
    }

    @Override
    public void close() {
        GL20.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL20.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, previous);
        GL20.glActiveTexture(active);
    }
}
