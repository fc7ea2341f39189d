package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level with entities, day time and weather. */
public class ServerLevel extends Level {
    public ServerLevel() {
        super(new DimensionType(true));
    }

    public boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }

    /** A snapshot of the entities not yet discarded, so callers may discard while iterating. */
    public Iterable<Entity> m_8583_() {
        List<Entity> alive = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_()) {
                alive.add(entity);
            }
        }
        return alive;
    }

    public void m_8606_(int clearWeatherTime, int rainTime, boolean raining, boolean thundering) {
        rainLevel = raining ? 1.0F : 0.0F;
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }
}
