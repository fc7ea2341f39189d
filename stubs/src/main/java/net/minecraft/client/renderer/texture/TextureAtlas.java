package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: the layout of a stitched
 * atlas (size, mip levels, sprites) over its GL texture, and the animated sprites' tickers, which the
 * client's tick moves on. The stand-in client lays it out with stitch(...). width, height and
 * mipLevel are private fields as in the game (read through an accessor mixin).
 */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int width;
    private int height;
    private int mipLevel;
    private int texture;
    private final List<Runnable> animatedTextures = new ArrayList<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** Stand-in client hook: replaces the layout with the given texture, size, mip levels and sprites. */
    public void stitch(int texture, int width, int height, int mipLevel, Collection<TextureAtlasSprite> sprites) {
        this.texture = texture;
        this.width = width;
        this.height = height;
        this.mipLevel = mipLevel;
        this.sprites.clear();
        animatedTextures.clear();
        for (TextureAtlasSprite sprite : sprites) {
            this.sprites.put(sprite.m_245424_().m_246162_(), sprite);
            SpriteContents.Ticker ticker = sprite.m_245424_().createTicker();
            if (ticker != null) animatedTextures.add(() -> ticker.tickAndUpload(sprite.m_174743_(), sprite.m_174744_()));
        }
    }

    /** The game's tick of the atlas: each animated sprite moves on, uploaded into the atlas texture. */
    public void cycleAnimationFrames() {
        GlStateManager._bindTexture(texture);
        animatedTextures.forEach(Runnable::run);
    }

    public ResourceLocation m_118330_() {
        return location;
    }

    public Set<ResourceLocation> getTextureLocations() {
        return Collections.unmodifiableSet(sprites.keySet());
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.get(name);
    }
}
