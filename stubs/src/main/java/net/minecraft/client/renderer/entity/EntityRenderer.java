/*
 * Draws every entity as one white 0.6 by 1.8 box from the set render type and sprite; the game's
 * EntityRenderer leaves models to subclasses.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Vector4f;

/** Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: draws the entity as a 0.6 x 1.8 box. */
public class EntityRenderer<T extends Entity> {
    RenderType type;
    float[] uv = {0F, 0F, 1F, 1F};

    protected EntityRenderer() {
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (type == null) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(type);
        for (int[] face : LevelRenderer.FACES) {
            for (float[] corner : LevelRenderer.face(new float[]{-0.3F, 0F, -0.3F}, new float[]{0.3F, 1.8F, 0.3F}, face)) {
                Vector4f at = poseStack.m_85850_().m_252922_().transform(new Vector4f(corner[0], corner[1], corner[2], 1F));
                consumer.m_5483_(at.x, at.y, at.z).m_6122_(255, 255, 255, 255).m_7421_(corner[3] == 0 ? uv[0] : uv[2], corner[4] == 0 ? uv[3] : uv[1])
                        .m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF).m_5752_();
            }
        }
    }
}
