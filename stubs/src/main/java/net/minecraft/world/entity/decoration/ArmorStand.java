package net.minecraft.world.entity.decoration;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only the members Elaris uses. */
public class ArmorStand extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ArmorStand(Level level) {
        super(level);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Only stores it; the game's setItemSlot also runs equip handling.
        items.put(slot, stack);
    }
}
