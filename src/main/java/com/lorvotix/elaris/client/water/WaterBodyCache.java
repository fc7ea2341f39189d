package com.lorvotix.elaris.client.water;

import static org.lwjgl.opengl.GL43.*;

import com.lorvotix.elaris.client.pipeline.TextureUploadState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Water columns of a 128x128-block window around the camera, kept on the CPU and in an RGBA32F
 * 2D array texture of two 128x128 layers. Column (x, z) is texel (x & 127, z & 127); heights are
 * world block y.
 * <ul>
 * <li>Layer 0: r = water surface (top water block y + 1), g = floor (first non-water block below
 * the surface, + 1), b = 1 for a column with water, a = 0.</li>
 * <li>Layer 1: r = lowest non-air block above the surface, or the band top; g = sunlight, 1 when
 * only air lies above the surface within the band, else 0; b = a = 0.</li>
 * </ul>
 * Columns without water in the scanned band are zero in both layers.
 */
final class WaterBodyCache implements AutoCloseable {
    static final int SIZE = 128;
    /**
     * The band scanned runs from this far below the band centre to this far above it.
     */
    private static final int HALF_BAND = 64;
    private final float[] data = new float[SIZE * SIZE * 2 * 4];
    private final boolean[] dirty = new boolean[SIZE * SIZE];
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(0, 0, 0);
    private int dirtyCount;
    private int texture;
    private ClientLevel level;
    private int originX, originZ, bandY;
    private int scanned;
    private long revision;

    WaterBodyCache() {
        try (WaterGpu.State state = new WaterGpu.State()) {
            texture = WaterGpu.array(GL_RGBA32F, SIZE, 2, false);
            // Heights must not blend between columns, e.g. a shore column and its dry neighbour.
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            // Immutable storage starts undefined, so the empty window is uploaded once.
            upload(0, 0, SIZE, SIZE);
        }
    }

    /** Moves the window with the camera and rescans the columns marked dirty. */
    void update(ClientLevel level, Vec3 camera) {
        int x = (int) Math.floor(camera.f_82479_), y = (int) Math.floor(camera.f_82480_);
        int z = (int) Math.floor(camera.f_82481_);
        // The camera's chunk stays fifth of eight, so the window moves in whole chunks.
        int nextX = ((x >> 4) - 4) << 4, nextZ = ((z >> 4) - 4) << 4;
        // The band follows the camera only after a quarter-band move, so bobbing at the surface
        // does not rescan the whole window.
        if (level != this.level || Math.abs(y - bandY) > HALF_BAND / 2) {
            this.level = level;
            originX = nextX;
            originZ = nextZ;
            bandY = y;
            for (int i = 0; i < dirty.length; i++) mark(i);
        } else if (nextX != originX || nextZ != originZ) {
            move(nextX, nextZ);
        }
        scanned = dirtyCount == 0 ? 0 : scan();
    }

    void invalidate(BlockPos position) {
        if (level != null) mark(position.m_123341_(), position.m_123343_());
    }

    void invalidateChunk(ClientLevel level, int chunkX, int chunkZ) {
        if (level != this.level) return;
        for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
            for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) mark(x, z);
        }
    }

    /** The cached surface y of a column, or NaN where the window holds no water for it. */
    float surfaceY(int x, int z) {
        int i = index(x, z);
        return i < 0 || data[i * 4 + 2] == 0F ? Float.NaN : data[i * 4];
    }

    /** The cached floor y of a column, or NaN where the window holds no water for it. */
    float floorY(int x, int z) {
        int i = index(x, z);
        return i < 0 || data[i * 4 + 2] == 0F ? Float.NaN : data[i * 4 + 1];
    }

    int texture() {
        return texture;
    }

    int originX() {
        return originX;
    }

    int originZ() {
        return originZ;
    }

    long revision() {
        return revision;
    }

    int lastScannedColumns() {
        return scanned;
    }

    /** The texel index of a column, or -1 outside the window. */
    private int index(int x, int z) {
        if (x < originX || x >= originX + SIZE || z < originZ || z >= originZ + SIZE) return -1;
        return (z & (SIZE - 1)) * SIZE + (x & (SIZE - 1));
    }

    private void mark(int x, int z) {
        int i = index(x, z);
        if (i >= 0) mark(i);
    }

    private void mark(int i) {
        if (dirty[i]) return;
        dirty[i] = true;
        dirtyCount++;
    }

    /** Marks the texels whose column was outside the old window. */
    private void move(int nextX, int nextZ) {
        for (int tz = 0; tz < SIZE; tz++) {
            int z = nextZ + ((tz - nextZ) & (SIZE - 1));
            boolean kept = z >= originZ && z < originZ + SIZE;
            for (int tx = 0; tx < SIZE; tx++) {
                int x = nextX + ((tx - nextX) & (SIZE - 1));
                if (!kept || x < originX || x >= originX + SIZE) mark(tz * SIZE + tx);
            }
        }
        originX = nextX;
        originZ = nextZ;
    }

    /** Scans every dirty column and uploads the rectangle of texels that changed. */
    private int scan() {
        int count = 0, minX = SIZE, minZ = SIZE, maxX = -1, maxZ = -1;
        for (int i = 0; i < dirty.length && count < dirtyCount; i++) {
            if (!dirty[i]) continue;
            dirty[i] = false;
            count++;
            int tx = i & (SIZE - 1), tz = i / SIZE;
            if (column(originX + ((tx - originX) & (SIZE - 1)), originZ + ((tz - originZ) & (SIZE - 1)), i)) {
                minX = Math.min(minX, tx);
                maxX = Math.max(maxX, tx);
                minZ = Math.min(minZ, tz);
                maxZ = Math.max(maxZ, tz);
            }
        }
        dirtyCount = 0;
        if (maxX >= 0) {
            upload(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
            revision++;
        }
        return count;
    }

    /** Scans one column from the band top down; returns whether its texels changed. */
    private boolean column(int x, int z, int i) {
        int top = bandY + HALF_BAND, bottom = bandY - HALF_BAND;
        int roof = top;
        for (int y = top - 1; y >= bottom; y--) {
            BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
            if (water(state)) {
                int surface = y + 1;
                while (y > bottom && water(level.m_8055_(cursor.m_122178_(x, y - 1, z)))) y--;
                return store(i, surface, y, 1F, roof, roof == top ? 1F : 0F);
            }
            if (state.m_60734_() != Blocks.f_50016_) roof = y;
        }
        return store(i, 0F, 0F, 0F, 0F, 0F);
    }

    private static boolean water(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    private boolean store(int i, float surface, float floor, float water, float ceiling, float sun) {
        int body = i * 4, sky = (SIZE * SIZE + i) * 4;
        if (data[body] == surface && data[body + 1] == floor && data[body + 2] == water
                && data[sky] == ceiling && data[sky + 1] == sun) return false;
        data[body] = surface;
        data[body + 1] = floor;
        data[body + 2] = water;
        data[sky] = ceiling;
        data[sky + 1] = sun;
        return true;
    }

    /**
     * Uploads a texel rectangle of both layers straight from the CPU copy. The array stays bound on
     * unit 0; the caller's WaterGpu.State restores that binding.
     */
    private void upload(int x, int z, int width, int height) {
        try (TextureUploadState upload = new TextureUploadState()) {
            glBindTexture(GL_TEXTURE_2D_ARRAY, texture);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, SIZE);
            glPixelStorei(GL_UNPACK_IMAGE_HEIGHT, SIZE);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, x);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, z);
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, 0, x, z, 0, width, height, 2, GL_RGBA, GL_FLOAT, data);
        }
    }

    @Override
    public void close() {
        if (texture != 0) glDeleteTextures(texture);
        texture = 0;
        level = null;
    }
}
