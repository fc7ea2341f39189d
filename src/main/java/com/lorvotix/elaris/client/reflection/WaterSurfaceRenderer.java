package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.mixin.LevelRendererAccessor;
import com.lorvotix.elaris.mixin.sky.RenderSectionManagerAccessor;
import com.lorvotix.elaris.mixin.sky.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Renders the custom water surface and tracks whether any water is visible this frame. Whether a
 * section holds water is worked out once from its blocks and kept until a block in it changes or
 * its chunk loads again.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class WaterSurfaceRenderer {
    /** Section origin to whether the section holds water, for the level in {@link #level}. */
    private static final Map<BlockPos, Boolean> sectionWater = new HashMap<>();
    private static ClientLevel level;

    private WaterSurfaceRenderer() {}

    /** Starts a frame; called before the screen-space effects of the frame. */
    public static void beginFrame() {
        WaterSurfaceState.beginFrame();
    }

    /** True when custom water is on and a section the manager holds has water in it. */
    public static boolean hasVisibleWater(RenderSectionManager sections) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (!WaterSurfaceState.enabled() || sections == null || current == null) return false;
        if (current != level) {
            sectionWater.clear();
            level = current;
        }
        for (RenderSection section : ((RenderSectionManagerAccessor) sections).elaris$getSectionByPosition().values()) {
            BlockPos origin = new BlockPos(section.getOriginX(), section.getOriginY(), section.getOriginZ());
            if (sectionWater.computeIfAbsent(origin, WaterSurfaceRenderer::holdsWater)) return true;
        }
        return false;
    }

    /**
     * The scaled pass, after the opaque world: the water layer is drawn into the shared water
     * target, over a copy of the scene's depth, while the scene is bound for the water to see
     * through and reflect; the game's translucent pass then resolves it into the main target.
     */
    public static void renderSurface(Minecraft mc, Matrix4f view, Matrix4f projection, Vec3 camera) {
        SodiumWorldRenderer world = ((WorldRendererExtended) mc.f_91060_).sodium$getWorldRenderer();
        if (world == null || !WaterSurfaceState.canRenderWaterPass()
                || !hasVisibleWater(((SodiumWorldRendererAccessor) world).elaris$getRenderSectionManager())) return;
        RenderTarget main = mc.m_91385_();
        SharedPostResources.bindWaterRenderTarget();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        SharedPostResources.bindWaterRenderTarget();
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(view);
        WaterSurfaceState.scaledPass(true);
        try {
            ((LevelRendererAccessor) mc.f_91060_).elaris$renderChunkLayer(RenderType.m_110466_(), pose,
                    camera.f_82479_, camera.f_82480_, camera.f_82481_, projection);
        } finally {
            WaterSurfaceState.scaledPass(false);
            main.m_83947_(true);
        }
    }

    /** Drops what was built for the water surface; it is rebuilt when water is on again. */
    public static void invalidate() {
        sectionWater.clear();
        level = null;
        WaterTextureResources.release();
    }

    /** A block changed: its section's water is worked out again. */
    public static void changed(BlockPos pos) {
        sectionWater.remove(new BlockPos(pos.m_123341_() & ~15, pos.m_123342_() & ~15, pos.m_123343_() & ~15));
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (event.getLevel() != level) return;
        int x = event.getChunk().m_7697_().f_45578_, z = event.getChunk().m_7697_().f_45579_;
        sectionWater.keySet().removeIf(origin -> origin.m_123341_() >> 4 == x && origin.m_123343_() >> 4 == z);
    }

    private static boolean holdsWater(BlockPos origin) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(0, 0, 0);
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
            if (level.m_8055_(pos).m_60819_().m_205070_(FluidTags.f_13131_)) return true;
        }
        return false;
    }
}
