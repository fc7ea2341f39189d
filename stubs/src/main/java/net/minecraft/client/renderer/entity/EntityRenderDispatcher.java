package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: one plain renderer for every entity. */
public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return renderer;
    }

    /** Stand-in client hook: the render type and sprite (u0, v0, u1, v1) entities are drawn with. */
    public void setSkin(RenderType type, float[] uv) {
        renderer.type = type;
        renderer.uv = uv;
    }

    /** Renders the entity at x, y, z relative to the camera through its renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.m_85836_();
        poseStack.m_252880_((float) x, (float) y, (float) z);
        m_114382_(entity).render(entity, yaw, partialTick, poseStack, buffers, light);
        poseStack.m_85849_();
    }
}
