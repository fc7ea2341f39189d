package net.minecraftforge.client.event;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's net.minecraftforge.client.event.TextureStitchEvent (mod bus): only the members Elaris uses. */
public class TextureStitchEvent extends Event {
    private final TextureAtlas atlas;

    protected TextureStitchEvent(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /** Posted after an atlas has been stitched and uploaded. */
    public static class Post extends TextureStitchEvent {
        public Post(TextureAtlas atlas) {
            super(atlas);
        }
    }
}
