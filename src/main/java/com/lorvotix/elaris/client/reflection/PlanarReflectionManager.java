package com.lorvotix.elaris.client.reflection;

import com.lorvotix.elaris.client.water.WaterReflectionProvider;
import com.lorvotix.elaris.mixin.CameraAccessor;
import com.lorvotix.elaris.mixin.MinecraftAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Planar reflections: renders the world mirrored about a reflecting plane into a target that the
 * water surface samples. It is the high water's reflection provider: for each frame it finds the
 * water surface the camera looks at (along the view ray, else straight below the camera), draws the
 * level through the game's level render from the camera mirrored about that surface, with the
 * projection's near plane moved onto the surface so nothing below it is drawn, and hands back the
 * target's colour (radiance, alpha = confidence) and depth (the mirrored projection's depth). The
 * mirrored camera is upright, so the image is the reflection upside down: the water reads it at
 * (u, 1 - v).
 */
public final class PlanarReflectionManager implements WaterReflectionProvider {
    private static final PlanarReflectionManager INSTANCE = new PlanarReflectionManager();
    private static boolean worldPass;
    private TextureTarget target;

    private PlanarReflectionManager() {}

    public static PlanarReflectionManager get() {
        return INSTANCE;
    }

    /** True while the mirrored world pass renders; main-view work is skipped then. */
    public static boolean isRenderingWorldPass() {
        return worldPass;
    }

    /** No reflection while the camera is not above a water surface it sees. */
    @Override
    public Reflection resolve(Frame frame) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = frame.camera();
        float yaw = camera.m_90590_(), pitch = camera.m_90589_();
        double surface = surface(mc.f_91073_, eye, yaw, pitch);
        if (Double.isNaN(surface) || eye.f_82480_ <= surface) return null;
        if (target == null) {
            target = new TextureTarget(frame.width(), frame.height(), true, Minecraft.f_91002_);
        } else if (target.f_83915_ != frame.width() || target.f_83916_ != frame.height()) {
            target.m_83941_(frame.width(), frame.height(), Minecraft.f_91002_);
        }
        // Mirroring y on both sides of the view turns its pitch over and keeps its yaw.
        Matrix4f view = new Matrix4f().scaling(1.0F, -1.0F, 1.0F).mul(frame.view()).scale(1.0F, -1.0F, 1.0F);
        double mirroredY = 2.0 * surface - eye.f_82480_;
        Vector4f plane = new Matrix4f(view).invert().transpose().transform(new Vector4f(0.0F, 1.0F, 0.0F, (float) (mirroredY - surface)));
        Matrix4f projection = oblique(new Matrix4f(frame.projection()), plane);
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(view);
        RenderTarget main = mc.m_91385_();
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        ((CameraAccessor) camera).elaris$setPosition(eye.f_82479_, mirroredY, eye.f_82481_);
        ((CameraAccessor) camera).elaris$setRotation(yaw, -pitch);
        RenderSystem.setProjectionMatrix(projection, previousSorting);
        worldPass = true;
        ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(target);
        try {
            mc.f_91060_.m_109599_(pose, mc.m_91296_(), System.nanoTime(), false, camera, mc.f_91063_,
                    mc.f_91063_.m_109154_(), projection);
        } finally {
            worldPass = false;
            ((MinecraftAccessor) mc).elaris$setMainRenderTargetField(main);
            ((CameraAccessor) camera).elaris$setPosition(eye.f_82479_, eye.f_82480_, eye.f_82481_);
            ((CameraAccessor) camera).elaris$setRotation(yaw, pitch);
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            main.m_83947_(true);
        }
        return new Reflection(frame.frame(), frame.worldRevision(), frame.waveVersion(), target.f_83915_, target.f_83916_,
                target.m_83975_(), target.m_83980_());
    }

    @Override
    public void invalidate() {
        releaseResources();
    }

    public void releaseResources() {
        if (target != null) target.m_83930_();
        target = null;
    }

    /**
     * The top of the first water the view ray meets within 64 blocks, else of the water straight
     * below the eye; NaN when there is none.
     */
    private static double surface(ClientLevel level, Vec3 eye, float yaw, float pitch) {
        if (level == null) return Double.NaN;
        double yawRadians = Math.toRadians(yaw), pitchRadians = Math.toRadians(pitch);
        Vec3 ray = new Vec3(-Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians),
                Math.cos(yawRadians) * Math.cos(pitchRadians));
        for (Vec3 step : new Vec3[]{ray, new Vec3(0.0, -1.0, 0.0)}) {
            for (double t = 0.0; t < 64.0; t += 0.5) {
                BlockPos pos = BlockPos.m_274446_(eye.m_82549_(step.m_82490_(t)));
                if (!water(level, pos)) continue;
                while (water(level, pos.m_7918_(0, 1, 0))) pos = pos.m_7918_(0, 1, 0);
                return pos.m_123342_() + 1.0;
            }
        }
        return Double.NaN;
    }

    private static boolean water(ClientLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60819_().m_205070_(FluidTags.f_13131_);
    }

    /**
     * Moves the projection's near plane onto the clip plane (view space, the camera on its
     * negative side), so only what lies on its positive side is drawn (Lengyel's oblique frustum).
     */
    private static Matrix4f oblique(Matrix4f projection, Vector4f plane) {
        Vector4f corner = new Vector4f((Math.signum(plane.x) + projection.m20()) / projection.m00(),
                (Math.signum(plane.y) + projection.m21()) / projection.m11(), -1.0F,
                (1.0F + projection.m22()) / projection.m32());
        Vector4f scaled = new Vector4f(plane).mul(2.0F / plane.dot(corner));
        return projection.m02(scaled.x).m12(scaled.y).m22(scaled.z + 1.0F).m32(scaled.w);
    }
}
