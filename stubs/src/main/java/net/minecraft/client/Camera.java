package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's net.minecraft.client.Camera: a position and rotation. setPosition and
 * setRotation are protected as in the game; the mod reaches them through CameraAccessor.
 */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Stand-in client hook: places the camera, as the game's setup does from the player. */
    public void place(double x, double y, double z, float yRot, float xRot) {
        setPosition(x, y, z);
        setRotation(yRot, xRot);
    }

    /** The stand-in camera always looks from the player's eyes. */
    public boolean isDetached() {
        return false;
    }

    /** The fluid of the block the camera is in, read from the client's level. */
    public FogType m_167685_() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft != null ? minecraft.f_91073_ : null;
        if (level == null) {
            return FogType.NONE;
        }
        FluidState fluid = level.m_8055_(BlockPos.m_274446_(position)).m_60819_();
        if (fluid.m_205070_(FluidTags.f_13131_)) {
            return FogType.WATER;
        }
        return fluid.m_205070_(FluidTags.f_13132_) ? FogType.LAVA : FogType.NONE;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }
}
