package net.minecraft.resources;

/** Stand-in for Minecraft's net.minecraft.resources.ResourceKey: a named key with value equality. */
public final class ResourceKey<T> {
    private final ResourceLocation location;

    /**
     * Holds no registry name, unlike the game; equal locations give equal keys.
     */
    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
