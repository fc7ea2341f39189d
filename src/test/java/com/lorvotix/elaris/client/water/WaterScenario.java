package com.lorvotix.elaris.client.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;

import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.ScreenSpaceReflectionSystem;
import com.lorvotix.elaris.client.reflection.SsrConsumer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.weather.WetSurfaceRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Runs in the transforming loader (WaterTest): frames of the stand-in client over its water pool
 * (x 8 to 15, z 10 to 17, water from y 61 to 64), each case with the water settings and camera it
 * needs, joined to the frame as the mod joins them.
 */
public final class WaterScenario {
    private static Minecraft minecraft;

    private WaterScenario() {
    }

    /** The client at a small size, with the given water quality and the camera at x, y, z turned yaw, pitch. */
    private static void reset(ElarisConfig.WaterQuality quality, double x, double y, double z, float yaw, float pitch) throws Exception {
        if (minecraft == null) {
            minecraft = GlClient.start("water", 96, 54);
            Main.enterLevel(minecraft);
        }
        ElarisConfig.CLIENT.waterQuality.set(quality);
        ElarisConfig.CLIENT.waterEnabled.set(true);
        ElarisConfig.CLIENT.wetEnabled.set(true);
        minecraft.f_91073_.setRainLevel(0F);
        minecraft.f_91073_.setDayTime(6000L);
        minecraft.f_91074_.m_6034_(x, y - 1.6, z);
        minecraft.f_91063_.m_109153_().place(x, y, z, yaw, pitch);
        QualityConfigReload.invalidate();
        frames(2);
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) Main.frame(minecraft);
    }

    private static float[] texture(int target, int id) {
        GL11.glBindTexture(target, id);
        int size = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH) * GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT)
                * Math.max(1, GL11.glGetTexLevelParameteri(target, 0, GL30.GL_TEXTURE_DEPTH));
        float[] values = new float[size * 4];
        GL11.glGetTexImage(target, 0, GL11.GL_RGBA, GL11.GL_FLOAT, values);
        return values;
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** HIGH water evolves its waves and caustics from frame to frame and captures the terrain behind the water. */
    public static void highWater() throws Exception {
        reset(ElarisConfig.WaterQuality.HIGH, 16.0, 74.0, -7.0, 0F, 32F);
        assertTrue(WaterHighRenderer.active(), WaterHighRenderer.reason());
        float[] waves = texture(GL30.GL_TEXTURE_2D_ARRAY, WaterHighRenderer.fieldTexture());
        float[] caustics = texture(GL11.GL_TEXTURE_2D, WaterHighRenderer.causticsTexture());
        frames(1);
        assertFalse(Arrays.equals(waves, texture(GL30.GL_TEXTURE_2D_ARRAY, WaterHighRenderer.fieldTexture())), "the waves stood still");
        assertFalse(Arrays.equals(caustics, texture(GL11.GL_TEXTURE_2D, WaterHighRenderer.causticsTexture())), "the caustics stood still");
        assertNotEquals(0, WaterTerrainSnapshot.texture(), "no terrain background");
    }

    /** Standard water draws its scaled pass into the water target with SSR on; VANILLA leaves no water target. */
    public static void standardWater() throws Exception {
        reset(ElarisConfig.WaterQuality.STANDARD, 16.0, 74.0, -7.0, 0F, 32F);
        assertFalse(WaterHighRenderer.active());
        assertTrue(WaterSurfaceState.resolvedReady(), "the scaled pass did not draw");
        assertEquals(2, WaterSurfaceState.renderMode());
        float[] water = texture(GL11.GL_TEXTURE_2D, SharedPostResources.getWaterRenderColorTextureId());
        assertTrue(IntStream.range(0, water.length / 4).anyMatch(i -> water[i * 4 + 3] > 0F), "no water in the water target");
        assertTrue(ScreenSpaceReflectionSystem.settings(SsrConsumer.WATER).enabled());
        ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.VANILLA);
        QualityConfigReload.invalidate();
        frames(2);
        assertEquals(0, SharedPostResources.getWaterRenderColorTextureId(), "VANILLA kept the water target");
        assertFalse(WaterSurfaceState.resolvedReady() || ScreenSpaceReflectionSystem.settings(SsrConsumer.WATER).enabled());
    }

    /**
     * Over the pool, the planar pass draws the level mirrored, the player included, under an upright
     * sky, for the high water, which shows the armor stand moved a block under its surface.
     */
    public static void planarReflections() throws Exception {
        reset(ElarisConfig.WaterQuality.HIGH, 12.0, 70.0, 14.0, 20F, 80F);
        float[] withPlayer = reflection();
        minecraft.f_91074_.m_6034_(100.0, 200.0, 100.0);
        for (Entity entity : minecraft.f_91073_.m_104735_()) if (entity instanceof ArmorStand) entity.m_6034_(12.0, 62.0, 12.5);
        frames(1);
        float[] without = reflection();
        // Where the player was, the reflection shows the sky instead.
        assertTrue(IntStream.range(0, withPlayer.length).anyMatch(i -> Math.abs(withPlayer[i] - without[i]) > 0.2F),
                "the player is not in the reflection");
        assertFalse(PlanarReflectionManager.isRenderingWorldPass());
        // In the middle of the view, only the stand under the water keeps some red against the blue.
        minecraft.f_91063_.m_109153_().place(12.0, 68.5, 9.5, 0F, 55F);
        frames(1);
        int[] middle = GlClient.pixels(minecraft.m_91385_().f_83920_, 24, 14, 48, 27);
        assertTrue(IntStream.range(0, middle.length / 4).anyMatch(i -> middle[i * 4] > 30 && middle[i * 4 + 2] < 160),
                "the armor stand under the water is hidden");
        // Looking up, the mirrored camera sees the blue sky in its upper half (the rows run bottom up).
        minecraft.f_91063_.m_109153_().place(12.0, 66.5, 7.0, 0F, 15F);
        frames(1);
        float[] sky = reflection();
        int half = sky.length / 8;
        assertTrue(IntStream.range(half, 2 * half).mapToDouble(i -> sky[i * 4 + 2] - sky[i * 4] - sky[(i - half) * 4 + 2] + sky[(i - half) * 4]).sum() > 0,
                "the mirror pass's sky is upside down");
    }

    /** This frame's planar reflection, RGBA. */
    private static float[] reflection() throws ReflectiveOperationException {
        WaterReflectionProvider.Reflection reflection = (WaterReflectionProvider.Reflection) field(null, WaterHighRenderer.class, "reflection");
        assertNotNull(reflection, "no planar reflection");
        return texture(GL11.GL_TEXTURE_2D, reflection.radianceConfidence());
    }

    /** Under water, HIGH prepares the underwater optics and they tint the frame; standard water does not. */
    public static void underwater() throws Exception {
        reset(ElarisConfig.WaterQuality.STANDARD, 10.0, 63.0, 12.0, -30F, -10F);
        assertFalse(UnderwaterRenderer.prepared());
        int[] standard = GlClient.image(minecraft.m_91385_());
        reset(ElarisConfig.WaterQuality.HIGH, 10.0, 63.0, 12.0, -30F, -10F);
        assertTrue(UnderwaterRenderer.prepared(), "no underwater optics");
        assertFalse(Arrays.equals(standard, GlClient.image(minecraft.m_91385_())), "the underwater optics left the frame as it was");
    }

    /** Rain with wet surfaces on darkens the ground and lays puddles; with them off it does not. */
    public static void wetSurfaces() throws Exception {
        reset(ElarisConfig.WaterQuality.STANDARD, 16.0, 74.0, -7.0, 0F, 32F);
        minecraft.f_91073_.setRainLevel(1F);
        ElarisConfig.CLIENT.wetEnabled.set(false);
        frames(2);
        int dry = Arrays.stream(GlClient.image(minecraft.m_91385_())).sum();
        ElarisConfig.CLIENT.wetEnabled.set(true);
        frames(2);
        assertTrue(Arrays.stream(GlClient.image(minecraft.m_91385_())).sum() < dry, "the rain did not darken the ground");
        ElarisConfig.CLIENT.wetEnabled.set(false);
        frames(1);
        assertNull(field(null, WetSurfaceRenderer.class, "centre"), "wet surfaces off kept their puddles");
    }

    /** A roof over the water turns its column's cached sunlight to 0, and back to 1 once it is broken. */
    public static void roofSunlight() throws Exception {
        reset(ElarisConfig.WaterQuality.HIGH, 16.0, 74.0, -7.0, 0F, 32F);
        BlockPos roof = new BlockPos(12, 70, 14);
        minecraft.f_91073_.m_7731_(roof, Blocks.f_50069_.m_49966_(), 3);
        frames(1);
        assertEquals(0F, sunlight(12, 14));
        minecraft.f_91073_.m_7731_(roof, Blocks.f_50016_.m_49966_(), 3);
        frames(1);
        assertEquals(1F, sunlight(12, 14));
    }

    private static float sunlight(int x, int z) {
        return texture(GL30.GL_TEXTURE_2D_ARRAY, WaterHighRenderer.bodies().texture())[(128 * 128 + (z & 127) * 128 + (x & 127)) * 4 + 1];
    }

    /**
     * A new level releases the high water's resources for the old one, its planar reflection
     * included, and the water release calls free every water GL object that is left.
     */
    public static void worldChange() throws Exception {
        reset(ElarisConfig.WaterQuality.HIGH, 12.0, 70.0, 14.0, 20F, 80F);
        minecraft.f_91073_.setRainLevel(1F);
        frames(1);
        WaterBodyCache bodies = WaterHighRenderer.bodies();
        int[] textures = {WaterHighRenderer.fieldTexture(), WaterHighRenderer.causticsTexture(), bodies.texture(),
                ((RenderTarget) field(PlanarReflectionManager.get(), PlanarReflectionManager.class, "target")).m_83975_(),
                SharedPostResources.getWaterRenderColorTextureId(), (int) field(null, WetSurfaceRenderer.class, "mask")};
        minecraft.setLevel(new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2));
        frames(1);
        assertNotEquals(bodies, WaterHighRenderer.bodies());
        assertEquals(0, bodies.texture(), "the old level's water bodies were kept");
        assertNull(field(PlanarReflectionManager.get(), PlanarReflectionManager.class, "target"), "the planar reflection was kept");
        assertTrue(((Map<?, ?>) field(null, BlockLightingManager.class, "CHUNKS")).isEmpty(), "the block light index was kept");
        WaterHighRenderer.reload();
        WaterSurfaceRenderer.invalidate();
        ScreenSpaceReflectionSystem.releaseResources();
        SharedPostResources.releaseResources();
        WetSurfaceRenderer.releaseResources();
        PlanarReflectionManager.get().releaseResources();
        for (int texture : textures) assertFalse(GL11.glIsTexture(texture), "texture " + texture + " is left");
        Main.enterLevel(minecraft);
    }
}
