package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a factory for one kind of entity.
 * The four types the code names without revealing their kind create plain mobs.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Mob> f_20480_ = new EntityType<>(Mob::new);
    public static final EntityType<Mob> f_20490_ = new EntityType<>(Mob::new);
    public static final EntityType<Mob> f_20556_ = new EntityType<>(Mob::new);
    public static final EntityType<Mob> f_20559_ = new EntityType<>(Mob::new);
    public static final EntityType<Villager> f_20492_ = new EntityType<>(Villager::new);
    public static final EntityType<ArmorStand> f_20529_ = new EntityType<>(ArmorStand::new);

    private final Function<Level, T> factory;

    private EntityType(Function<Level, T> factory) {
        this.factory = factory;
    }

    public T m_20615_(Level level) {
        return factory.apply(level);
    }
}
