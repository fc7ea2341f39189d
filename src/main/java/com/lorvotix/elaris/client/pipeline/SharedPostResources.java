package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

/**
 * Render resources that several passes share: the water render target that scaled and late
 * reflection water passes draw into, and the copy of the opaque scene colour under the water.
 * Getters return 0 for a resource that does not exist.
 */
public final class SharedPostResources {
    private static TextureTarget waterTarget;
    private static TextureTarget waterOpaqueColor;

    private SharedPostResources() {
    }

    /** Binds the water target for writing, creating or resizing it to the main target's size. */
    public static void bindWaterRenderTarget() {
        RenderSystem.assertOnRenderThread();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (waterTarget == null) {
            waterTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
        } else if (waterTarget.f_83915_ != main.f_83915_ || waterTarget.f_83916_ != main.f_83916_) {
            waterTarget.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        waterTarget.m_83947_(true);
    }

    public static int getWaterRenderColorTextureId() {
        return waterTarget == null ? 0 : waterTarget.m_83975_();
    }

    public static int getWaterRenderDepthTextureId() {
        return waterTarget == null ? 0 : waterTarget.m_83980_();
    }

    public static int getWaterRenderWidth() {
        return waterTarget == null ? 0 : waterTarget.f_83915_;
    }

    public static int getWaterRenderHeight() {
        return waterTarget == null ? 0 : waterTarget.f_83916_;
    }

    public static int getWaterOpaqueColorTextureId() {
        return waterOpaqueColor == null ? 0 : waterOpaqueColor.m_83975_();
    }

    public static void releaseWaterRenderTarget() {
        if (waterTarget != null) {
            waterTarget.m_83930_();
            waterTarget = null;
        }
    }

    public static void releaseWaterOpaqueColor() {
        if (waterOpaqueColor != null) {
            waterOpaqueColor.m_83930_();
            waterOpaqueColor = null;
        }
    }

    public static void releaseResources() {
        releaseWaterRenderTarget();
        releaseWaterOpaqueColor();
    }
}
