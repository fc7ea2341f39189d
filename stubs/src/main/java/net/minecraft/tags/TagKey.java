package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag with value equality. */
public final class TagKey<T> {
    private final ResourceLocation location;

    /**
     * Holds no registry, unlike the game's tags; equal locations give equal tags.
     */
    TagKey(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TagKey<?> key && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
