package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's net.minecraft.world.item.ItemStack: one of an item. */
public class ItemStack {
    private final ItemLike item;

    public ItemStack(ItemLike item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return "1 " + item;
    }
}
