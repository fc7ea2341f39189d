package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's place in its atlas. */
public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final int x;
    private final int y;

    /**
     * Takes no atlas size, unlike the game's sprite, so it has no UV bounds.
     */
    public TextureAtlasSprite(SpriteContents contents, int x, int y) {
        this.contents = contents;
        this.x = x;
        this.y = y;
    }

    public int m_174743_() {
        return x;
    }

    public int m_174744_() {
        return y;
    }

    public SpriteContents m_245424_() {
        return contents;
    }
}
