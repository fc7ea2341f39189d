package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.ItemLike: anything an ItemStack can hold. */
public interface ItemLike {
}
