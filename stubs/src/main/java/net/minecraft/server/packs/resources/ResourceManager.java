package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: a ResourceProvider over the loaded packs. */
@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
