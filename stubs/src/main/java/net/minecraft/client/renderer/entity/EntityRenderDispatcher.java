package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: one plain renderer for every entity. */
public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return renderer;
    }
}
