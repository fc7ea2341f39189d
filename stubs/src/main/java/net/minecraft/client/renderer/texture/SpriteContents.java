package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name and image. */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    ResourceLocation name() {
        return name;
    }

    public int m_246492_() {
        return originalImage.m_84982_();
    }

    public int m_245330_() {
        return originalImage.m_85084_();
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }
}
