/*
 * Copies the scene behind water into an offscreen target once per frame, so later water drawing
 * can sample it. register loads the shader during shader registration. capture runs at the
 * cutout-blocks stage. When water is visible and no shadow or reflection pass is running, it draws
 * a fullscreen pass that reads two of the main target's textures into the EffectTarget. beginFrame
 * clears the ready flag so a new capture can happen. texture and targetForChecks hand out the
 * result only while that flag is set. release frees the target, and a failed capture also calls it
 * before disabling the high water renderer.
 */
package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.FullscreenPass;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.mixin.sky.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL32C;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class WaterTerrainSnapshot {
    /**
     * Stays null when loading failed, and capture then never runs.
     */
    private static ShaderInstance shader;
    private static EffectTarget target;
    /**
     * Set by a successful draw and cleared by beginFrame or release; while set, capture returns at
     * once, so at most one capture happens per frame.
     */
    private static boolean ready;
    /**
     * Reused by every capture rather than allocated each frame.
     */
    private static final Matrix4f inverse = new Matrix4f();

    private WaterTerrainSnapshot() {}

    public static void register(RegisterShadersEvent event) {
        // Cleared first so that a failed reload leaves no shader from an earlier registration in
        // place.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("elaris", "water_terrain_snapshot"), DefaultVertexFormat.f_85817_),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Water terrain background unavailable", failure);
        }
    }

    static void beginFrame() {
        ready = false;
    }

    /** The terrain behind the current water draw, or 0 when no capture is ready this frame. */
    public static int texture() {
        return ready && target != null ? target.m_83975_() : 0;
    }

    static EffectTarget targetForChecks() {
        return ready ? target : null;
    }

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        // Shadow capture passes and planar reflection world passes are excluded, so the snapshot
        // only comes from the stage event of the main view.
        if (ready || !WaterHighRenderer.active() || shader == null
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS
                || ElarisEngine.isAnyShadowCapturePass() || PlanarReflectionManager.isRenderingWorldPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        SodiumWorldRenderer world = ((WorldRendererExtended) mc.f_91060_).sodium$getWorldRenderer();
        RenderSectionManager sections = world == null ? null
                : ((SodiumWorldRendererAccessor) world).elaris$getRenderSectionManager();
        // With no Sodium section manager or no visible water there is nothing to capture, and
        // ready stays false.
        if (sections == null || !WaterSurfaceRenderer.hasVisibleWater(sections)) return;
        RenderTarget main = mc.m_91385_();
        try {
            // The target is rebuilt whenever main's f_83915_ or f_83916_ differs from its own, for
            // example after a resize from 1920 to 1280; the old target is released first.
            if (target == null || target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
                release();
                target = new EffectTarget(main.f_83915_, main.f_83916_, GL32C.GL_RGBA16F, GL32C.GL_RGBA);
            }
            // The inverse of this stage's projection goes to the shader as InverseProjection, next
            // to main's m_83975_() and m_83980_() as SceneSampler and DepthSampler.
            inverse.set(event.getProjectionMatrix()).invert();
            shader.m_173350_("SceneSampler", main.m_83975_());
            shader.m_173350_("DepthSampler", main.m_83980_());
            shader.m_173348_("InverseProjection").m_5679_(inverse);
            FullscreenPass.draw(shader, target);
            // Set only after the draw returns, so a throw leaves texture() returning 0.
            ready = true;
        } catch (RuntimeException failure) {
            // A failure frees the target and switches the high water renderer off, so capture
            // stops on later frames through WaterHighRenderer.active().
            release();
            WaterHighRenderer.disable(failure);
        } finally {
            // Runs after success and failure alike, so main.m_83947_(true) is called every time
            // the try is entered.
            main.m_83947_(true);
        }
    }

    static void release() {
        ready = false;
        if (target != null) target.m_83930_();
        target = null;
    }
}
