package net.minecraft.world.entity;

/** Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: only the members Elaris uses. */
public enum EquipmentSlot {
    HEAD
}
