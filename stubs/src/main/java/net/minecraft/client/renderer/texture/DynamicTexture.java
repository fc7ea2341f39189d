/** Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: only the members Elaris uses. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * A texture owning a NativeImage, uploaded at construction as RGBA8 with one level and NEAREST
 * filtering; the upload binds the texture to the active unit. Constructed off the render thread,
 * it uploads through RenderSystem.recordRenderCall instead.
 */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        if (RenderSystem.isOnRenderThread()) {
            upload();
        } else {
            RenderSystem.recordRenderCall(this::upload);
        }
    }

    private void upload() {
        NativeImage image = pixels;
        if (image == null) return;
        m_117966_();
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.m_84982_(), image.m_85084_(), 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        image.m_85040_(0, 0, 0, false);
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
