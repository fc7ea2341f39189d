/** Stand-in for Minecraft's net.minecraft.client.Screenshot: only the members Elaris uses. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

public final class Screenshot {
    private Screenshot() {}

    /**
     * Reads level 0 of the target's colour texture as 8-bit RGBA, rows flipped so the top row
     * comes first, alpha forced to opaque. Leaves that texture bound to the active unit.
     */
    public static NativeImage m_92279_(RenderTarget target) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._bindTexture(target.m_83975_());
        // Here the size comes from the bound texture's level 0, where the game takes the target's
        // own width and height fields.
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] names = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS};
        int[] previous = new int[names.length];
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        for (int i = 0; i < names.length; i++) {
            previous[i] = GL11.glGetInteger(names[i]);
            GL11.glPixelStorei(names[i], i == 0 ? 4 : 0);
        }
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
        for (int i = 0; i < names.length; i++) GL11.glPixelStorei(names[i], previous[i]);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(x, height - 1 - y, data.getInt((x + y * width) * 4) | 0xFF000000);
            }
        }
        return image;
    }
}
