package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid and the tags it carries. */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;

    public Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = Set.copyOf(tags);
    }

    boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
