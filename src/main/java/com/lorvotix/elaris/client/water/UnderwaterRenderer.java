package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.pipeline.ShaderManager;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;

/**
 * Decides each frame whether the high water underwater optics apply to the camera, and then draws
 * them over the level after its translucent layer: the water's absorption and scattering between
 * the eye and the scene, lit by the sky.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class UnderwaterRenderer {
    /**
     * How far above the cached still surface the eye still counts as at the waterline, since
     * waves rise above it.
     */
    private static final float WATERLINE = 0.5F;
    private static boolean prepared;
    private static final Matrix4f inverseProjection = new Matrix4f();

    private UnderwaterRenderer() {}

    /**
     * Runs every frame, also while high water is off, so it clears the flag first. The view is not
     * kept: the underwater pass needs distances from the eye alone.
     */
    public static void prepare(Minecraft mc, Matrix4f projection, Matrix4f view) {
        prepared = false;
        WaterBodyCache bodies = WaterHighRenderer.bodies();
        if (!WaterHighRenderer.active() || bodies == null || mc.f_91073_ == null) return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        int x = (int) Math.floor(eye.f_82479_), z = (int) Math.floor(eye.f_82481_);
        // Vanilla water fog ends below the block top, so between there and the waterline only
        // the cached column knows the eye is at the water. NaN for a dry column fails both tests.
        prepared = camera.m_167685_() == FogType.WATER
            || eye.f_82480_ >= bodies.floorY(x, z) && eye.f_82480_ < bodies.surfaceY(x, z) + WATERLINE;
        inverseProjection.set(projection).invert();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        ShaderInstance shader = ShaderManager.get("underwater");
        if (!prepared || shader == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ElarisEngine.isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        Vector3f sky = CelestiaFrameCache.lighting(mc.f_91073_, mc.m_91296_()).skyAmbientColor();
        shader.m_173350_("DepthSampler", mc.m_91385_().m_83980_());
        shader.m_173348_("InverseProjection").m_5679_(inverseProjection);
        shader.m_173348_("Absorption").m_5889_(WaterOptics.absorption.x, WaterOptics.absorption.y, WaterOptics.absorption.z);
        shader.m_173348_("Scattering").m_5889_(WaterOptics.scattering.x, WaterOptics.scattering.y, WaterOptics.scattering.z);
        shader.m_173348_("LightColor").m_5889_(sky.x, sky.y, sky.z);
        FullscreenPass.draw(shader, mc.m_91385_(), false, () -> {
            RenderSystem.enableBlend();
            GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL33.GL_SRC1_COLOR, GL11.GL_ZERO, GL11.GL_ONE);
        });
        RenderSystem.disableBlend();
    }

    public static void invalidate() {
        prepared = false;
    }

    public static boolean prepared() {
        return prepared;
    }
}
