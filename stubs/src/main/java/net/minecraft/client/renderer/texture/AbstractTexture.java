/** Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: only the members Elaris uses. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

/** A GL texture whose id is generated on first use and deleted by close(). */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int m_117963_() {
        RenderSystem.assertOnRenderThreadOrInit();
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    /** Binds the texture to the active unit's 2D target. */
    public void m_117966_() {
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._bindTexture(m_117963_());
    }

    @Override
    public void close() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }
}
