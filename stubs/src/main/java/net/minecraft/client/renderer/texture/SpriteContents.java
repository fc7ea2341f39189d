package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name and
 * image. An image taller than wide holds the frames of an animation, square and one below the
 * other, each shown for one tick.
 */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage originalImage;
    private final int frames;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
        this.frames = Math.max(1, originalImage.m_85084_() / originalImage.m_84982_());
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return originalImage.m_84982_();
    }

    /** The height of one frame. */
    public int m_245330_() {
        return originalImage.m_85084_() / frames;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    /** The ticker of an animated sprite, null for a still one. */
    Ticker createTicker() {
        return frames > 1 ? new Ticker() : null;
    }

    /** Stand-in for the game's SpriteContents.AnimatedTexture: the animation's frames. */
    class AnimatedTexture {
        /** Uploads the frame into the bound atlas texture at x, y (mixin target, Mojang name). */
        void uploadFrame(int x, int y, int frame) {
            originalImage.m_85013_(0, x, y, 0, frame * m_245330_(), m_246492_(), m_245330_(), false, false, false, false);
        }
    }

    /** Stand-in for the game's SpriteContents.Ticker: moves the animation on a frame each tick. */
    class Ticker {
        private final AnimatedTexture animationInfo = new AnimatedTexture();
        private int frame;

        void tickAndUpload(int x, int y) {
            frame = (frame + 1) % frames;
            animationInfo.uploadFrame(x, y, frame);
        }
    }
}
