package com.lorvotix.elaris.client.shadow;

import com.lorvotix.elaris.client.pipeline.TextureUploadState;

import java.nio.ByteBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The block volumes the GPU shadows bake on the CPU: which blocks of a box occlude, rays through
 * them, and the RGBA8 textures they upload (2D tables and 3D volumes, linear and clamped). A cell
 * of a box sx x sy x sz is at index x + sx * (y + sy * z), the order of a 3D texture's texels and
 * of a 2D texture sx wide with the z slices stacked.
 */
public final class ShadowVolumes {
    private ShadowVolumes() {}

    /** The corner of the sx x sy x sz box centred on the camera's block. */
    public static BlockPos corner(Vec3 camera, int sx, int sy, int sz) {
        return new BlockPos((int) Math.floor(camera.f_82479_) - sx / 2, (int) Math.floor(camera.f_82480_) - sy / 2,
                (int) Math.floor(camera.f_82481_) - sz / 2);
    }

    /** Whether the box baked at baked (null: none yet) is left behind by corner: 8 blocks across, 4 up or down. */
    public static boolean leftBehind(@Nullable BlockPos baked, BlockPos corner) {
        return baked == null || Math.abs(corner.m_123341_() - baked.m_123341_()) > 8
                || Math.abs(corner.m_123342_() - baked.m_123342_()) > 4 || Math.abs(corner.m_123343_() - baked.m_123343_()) > 8;
    }

    /** Which blocks of the box from min occlude (the game's canOcclude). */
    public static boolean[] occupancy(ClientLevel level, int minX, int minY, int minZ, int sx, int sy, int sz) {
        boolean[] solid = new boolean[sx * sy * sz];
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    solid[x + sx * (y + sy * z)] = level.m_8055_(new BlockPos(minX + x, minY + y, minZ + z)).m_60815_();
                }
            }
        }
        return solid;
    }

    /**
     * Whether the ray from (x, y, z) in box coordinates along the unit direction d passes length
     * blocks without an occluding block, sampled every half block; outside the box is open.
     */
    public static boolean open(boolean[] solid, int sx, int sy, int sz, float x, float y, float z, float dx, float dy,
                               float dz, float length) {
        for (float t = 0.5F; t < length; t += 0.5F) {
            int cx = (int) Math.floor(x + dx * t), cy = (int) Math.floor(y + dy * t), cz = (int) Math.floor(z + dz * t);
            if (cx < 0 || cy < 0 || cz < 0 || cx >= sx || cy >= sy || cz >= sz) return true;
            if (solid[cx + sx * (cy + sy * cz)]) return false;
        }
        return true;
    }

    /** Uploads width x height x depth texels into the texture (made when id is 0); depth 0 makes a 2D texture. */
    public static int upload(int id, int width, int height, int depth, ByteBuffer rgba) {
        int target = depth == 0 ? GL11.GL_TEXTURE_2D : GL12.GL_TEXTURE_3D;
        try (TextureUploadState state = new TextureUploadState()) {
            if (id == 0) id = GL11.glGenTextures();
            GL11.glBindTexture(target, id);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (depth == 0) {
                GL11.glTexImage2D(target, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
            } else {
                GL11.glTexParameteri(target, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
                GL12.glTexImage3D(target, 0, GL11.GL_RGBA8, width, height, depth, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
                GL11.glBindTexture(target, 0);
            }
        }
        return id;
    }

    /** Deletes the texture; returns 0 for the caller's field. */
    public static int delete(int id) {
        if (id > 0) GL11.glDeleteTextures(id);
        return 0;
    }
}
