package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager. */
public class Villager extends Mob {
    public Villager(Level level) {
        super(level);
    }
}
