/*
 * Tracks one growing dirty box inside a fixed 48×32×48 cell grid. include clips each box to the
 * grid and widens the running bounds, and emitters adds one padded box per emitter. Bounds start
 * inverted, with min at the far edge and max at zero, so an untouched region has volume 0 and
 * contains nothing. Min is inclusive and max exclusive.
 */
package com.lorvotix.elaris.client.shadow.gpu;

public final class ShadowUpdateRegion {
    private int minX = 48;
    private int minY = 32;
    private int minZ = 48;
    private int maxX;
    private int maxY;
    private int maxZ;

    public void include(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Boxes wholly outside the grid are dropped and the rest are clipped, so include(-5, 10,
        // 40, 3, 12, 60) gives min (0, 10, 40) and max (3, 12, 48).
        if (x1 <= 0 || y1 <= 0 || z1 <= 0 || x0 >= 48 || y0 >= 32 || z0 >= 48) {
            return;
        }
        minX = Math.min(minX, Math.max(0, x0));
        minY = Math.min(minY, Math.max(0, y0));
        minZ = Math.min(minZ, Math.max(0, z0));
        maxX = Math.max(maxX, Math.min(48, x1));
        maxY = Math.max(maxY, Math.min(32, y1));
        maxZ = Math.max(maxZ, Math.min(48, z1));
    }

    public void emitters(int count, float[] data, float[] geometry) {
        for (int i = 0; i < count; i++) {
            int offset = i * 4;
            // Both arrays use a stride of 4, and the radius is padded by one cell: radius 2 at x =
            // 10.3 covers floor(7.3) = 7 to ceil(13.3) = 14.
            double radius = Math.max(0f, data[offset + 3]) + 1d;
            double x = geometry[offset];
            double y = geometry[offset + 1];
            double z = geometry[offset + 2];
            // A non-finite emitter marks the whole volume as dirty.
            if (!Double.isFinite(x + y + z + radius)) {
                include(0, 0, 0, 48, 32, 48);
                return;
            }
            include(
                    (int) Math.floor(x - radius),
                    (int) Math.floor(y - radius),
                    (int) Math.floor(z - radius),
                    (int) Math.ceil(x + radius),
                    (int) Math.ceil(y + radius),
                    (int) Math.ceil(z + radius));
        }
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && y >= minY && z >= minZ && x < maxX && y < maxY && z < maxZ;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    public long volume() {
        return (long) Math.max(0, maxX - minX) * Math.max(0, maxY - minY) * Math.max(0, maxZ - minZ);
    }
}
