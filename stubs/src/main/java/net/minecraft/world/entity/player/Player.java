package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity with a player's eye height. */
public abstract class Player extends LivingEntity {
    protected Player(Level level) {
        super(level);
        this.eyeHeight = 1.62F;
    }
}
