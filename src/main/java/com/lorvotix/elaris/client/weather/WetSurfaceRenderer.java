package com.lorvotix.elaris.client.weather;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.pipeline.TilingNoise;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Wet surfaces and rain puddles: while it rains and wet surfaces are on, every block top within 48
 * blocks of the camera that the rain reaches gets a puddle patch, drawn after the cutout blocks
 * with the wet_surface program over a tiling puddle mask (one tile per 16 blocks): the ground
 * darkens with the rain, and where the mask is high a puddle darkens it further and shows the sky.
 * The patches are found again when the camera enters another block, the level changes, or a second
 * has passed.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class WetSurfaceRenderer {
    private static final int RADIUS = 48, MASK_SIZE = 64;
    private static final List<RainPuddlePatch> patches = new ArrayList<>();
    private static ClientLevel level;
    private static BlockPos centre;
    private static long found;
    private static int mask;

    private WetSurfaceRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS
                || ElarisEngine.isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.wetEnabled) || mc.f_91073_ == null) {
            releaseResources();
            return;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        BlockPos at = BlockPos.m_274446_(camera);
        if (mc.f_91073_ != level || !at.equals(centre) || System.nanoTime() - found > 1_000_000_000L) {
            find(mc.f_91073_, at);
        }
        ShaderInstance shader = ShaderManager.get("wet_surface");
        if (patches.isEmpty() || shader == null) return;
        float rain = level.m_46722_(mc.m_91296_());
        Vector3f sky = CelestiaFrameCache.lighting(level, mc.m_91296_()).skyAmbientColor();
        shader.f_173308_.m_5679_(event.getPoseStack().m_85850_().m_252922_());
        shader.f_173309_.m_5679_(event.getProjectionMatrix());
        shader.m_173348_("Rain").m_5985_(rain);
        shader.m_173348_("SkyColor").m_5889_(sky.x, sky.y, sky.z);
        shader.m_173350_("PuddleSampler", mask());
        RenderSystem.enableBlend();
        GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        shader.m_173363_();
        BufferBuilder buffer = RenderSystem.renderThreadTesselator().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (RainPuddlePatch patch : patches) {
            double y = patch.y() - camera.f_82480_;
            double x0 = patch.minX() - camera.f_82479_, x1 = patch.maxX() - camera.f_82479_;
            double z0 = patch.minZ() - camera.f_82481_, z1 = patch.maxZ() - camera.f_82481_;
            buffer.m_5483_(x0, y, z0).m_7421_(patch.u0(), patch.v0()).m_5752_();
            buffer.m_5483_(x0, y, z1).m_7421_(patch.u0(), patch.v1()).m_5752_();
            buffer.m_5483_(x1, y, z1).m_7421_(patch.u1(), patch.v1()).m_5752_();
            buffer.m_5483_(x1, y, z0).m_7421_(patch.u1(), patch.v0()).m_5752_();
        }
        BufferUploader.m_231209_(buffer.m_231175_());
        shader.m_173362_();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Frees the puddle mask and forgets the patches. */
    public static void releaseResources() {
        if (mask != 0) GL11.glDeleteTextures(mask);
        mask = 0;
        patches.clear();
        level = null;
        centre = null;
    }

    /**
     * A patch on each block top the rain reaches: going down each column from 32 blocks above the
     * camera, the first block at which it stops raining blocks the rain; fluids get no patch.
     */
    private static void find(ClientLevel current, BlockPos at) {
        level = current;
        centre = at;
        found = System.nanoTime();
        patches.clear();
        for (int x = at.m_123341_() - RADIUS; x <= at.m_123341_() + RADIUS; x++) {
            for (int z = at.m_123343_() - RADIUS; z <= at.m_123343_() + RADIUS; z++) {
                for (int y = at.m_123342_() + 32; y > at.m_123342_() - 32; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (current.m_46758_(pos)) continue;
                    BlockState state = current.m_8055_(pos);
                    if (state.m_60734_() != Blocks.f_50016_ && !state.m_60819_().m_205070_(FluidTags.f_13131_)
                            && !state.m_60819_().m_205070_(FluidTags.f_13132_) && current.m_46758_(pos.m_7918_(0, 1, 0))) {
                        patches.add(new RainPuddlePatch(x, x + 1, y + 1.002, z, z + 1,
                                x / 16.0F, z / 16.0F, (x + 1) / 16.0F, (z + 1) / 16.0F));
                    }
                    break;
                }
            }
        }
    }

    /** The puddle mask: smoothed random values on an 8 x 8 lattice that tiles, one R8 texture made on first use. */
    private static int mask() {
        if (mask == 0) mask = TilingNoise.texture(new Random(0x7E75L), MASK_SIZE, new int[]{8}, new float[]{1.0F});
        return mask;
    }
}
