/** Stand-in for Blaze3D's com.mojang.blaze3d.platform.TextureUtil: only the members Elaris uses. */
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

public final class TextureUtil {
    private TextureUtil() {}

    public static int generateTextureId() {
        RenderSystem.assertOnRenderThreadOrInit();
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._deleteTexture(id);
    }
}
