/** Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.MainTarget: only the members Elaris uses. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

/** The game's main framebuffer: colour plus depth texture. The stand-in client presents it to the window. */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        RenderSystem.assertOnRenderThreadOrInit();
        m_83941_(width, height, false);
    }
}
