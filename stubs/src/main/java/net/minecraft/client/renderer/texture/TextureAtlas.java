package net.minecraft.client.renderer.texture;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: the layout of a stitched
 * atlas (size, mip levels, sprites). The stand-in client lays it out with stitch(...); no GL texture.
 * width, height and mipLevel are private fields as in the game (read through an accessor mixin).
 */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int width;
    private int height;
    private int mipLevel;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** Stand-in client hook: replaces the layout with the given size, mip levels and sprites. */
    public void stitch(int width, int height, int mipLevel, Collection<TextureAtlasSprite> sprites) {
        this.width = width;
        this.height = height;
        this.mipLevel = mipLevel;
        this.sprites.clear();
        for (TextureAtlasSprite sprite : sprites) {
            this.sprites.put(sprite.m_245424_().name(), sprite);
        }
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
