package me.jellysquid.mods.sodium.client.render.chunk.terrain;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

/** Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass: one terrain layer and its GL state. */
public class TerrainRenderPass {
    private final String name;
    private final boolean reverseOrder;
    private final boolean fragmentDiscard;

    public TerrainRenderPass(String name, boolean reverseOrder, boolean fragmentDiscard) {
        this.name = name;
        this.reverseOrder = reverseOrder;
        this.fragmentDiscard = fragmentDiscard;
    }

    /** Translucent geometry is drawn back to front. */
    public boolean isReverseOrder() {
        return reverseOrder;
    }

    /** Cutout geometry discards fragments below the alpha cutoff. */
    public boolean supportsFragmentDiscard() {
        return fragmentDiscard;
    }

    /**
     * This stub sets only depth, cull and blend state; Sodium's pass runs its render type's setup,
     * which also binds the block atlas texture.
     */
    public void startDrawing() {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        if (reverseOrder) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
    }

    public void endDrawing() {
        if (reverseOrder) {
            RenderSystem.disableBlend();
        }
    }

    @Override
    public String toString() {
        return "TerrainRenderPass[" + name + "]";
    }
}
