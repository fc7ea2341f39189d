package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: renders nothing. */
public class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {
    }
}
