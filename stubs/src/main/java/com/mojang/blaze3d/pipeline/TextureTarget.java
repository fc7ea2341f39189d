/** Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.TextureTarget: only the members Elaris uses. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        RenderSystem.assertOnRenderThreadOrInit();
        m_83941_(width, height, clearError);
    }
}
