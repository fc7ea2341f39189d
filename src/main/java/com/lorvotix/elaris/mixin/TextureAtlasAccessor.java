package com.lorvotix.elaris.mixin;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a texture atlas's size and mip level count, which sizes the material atlases built to
 * match it.
 */
@Mixin(TextureAtlas.class)
public interface TextureAtlasAccessor {
    @Accessor("width")
    int elaris$width();

    @Accessor("height")
    int elaris$height();

    @Accessor("mipLevel")
    int elaris$mipLevel();
}
