package com.lorvotix.elaris.client.atmosphere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Runs in the transforming loader (SkyRenderTest): at noon a frame draws the Elaris sky and bakes
 * a blue sky into the cube map's top face; turning sky and clouds off leaves the game's sky and
 * frees their textures; turning them on makes new ones.
 */
public final class SkyRenderScenario {
    private SkyRenderScenario() {
    }

    public static void run() throws Exception {
        Minecraft minecraft = GlClient.start("sky-render", 64, 64);
        minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
        ClientLevel level = new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2);
        level.setDayTime(6000);
        minecraft.setLevel(level);
        minecraft.f_91063_.m_109153_().place(0.0, 70.0, 0.0, 0F, -30F);
        // The sky as drawn, without the post chain over it.
        ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.OFF);
        ElarisConfig.CLIENT.fogEnabled.set(false);
        ElarisConfig.CLIENT.kawaseBloomEnabled.set(false);
        ElarisConfig.CLIENT.skyVolumetricGodRaysEnabled.set(false);
        ElarisConfig.CLIENT.lensFlareEnabled.set(false);
        ElarisConfig.CLIENT.tonemapEnabled.set(false);

        // The game's sky is the clear colour, the plains sky at noon.
        int[] game = {120, 167, 255};
        int[] sky = frame(minecraft);
        assertFalse(Arrays.equals(game, sky), "the Elaris sky was not drawn");
        int cube = ElarisSkyRenderer.getReflectionCacheTextureId();
        int clouds = ElarisCloudRenderer.get().textureId();
        assertTrue(cube > 0 && clouds > 0);
        int[] top = topFace(cube);
        assertTrue(top[2] > top[0] + 40, "the cube's top face is not a blue sky");

        ElarisConfig.CLIENT.skyEnabled.set(false);
        ElarisConfig.CLIENT.cloudsEnabled.set(false);
        assertArrayEquals(game, frame(minecraft));
        assertEquals(0, ElarisSkyRenderer.getReflectionCacheTextureId());
        assertEquals(0, ElarisCloudRenderer.get().textureId());
        assertFalse(GL11.glIsTexture(cube) || GL11.glIsTexture(clouds));

        ElarisConfig.CLIENT.skyEnabled.set(true);
        ElarisConfig.CLIENT.cloudsEnabled.set(true);
        assertArrayEquals(sky, frame(minecraft));
        assertTrue(ElarisSkyRenderer.getReflectionCacheTextureId() > 0 && ElarisCloudRenderer.get().textureId() > 0);
    }

    /** Renders a frame and reads the pixel at the top centre, in the sky. */
    private static int[] frame(Minecraft minecraft) {
        Main.frame(minecraft);
        return Arrays.copyOf(GlClient.pixels(minecraft.m_91385_().f_83920_, 32, 60, 1, 1), 3);
    }

    /** The centre of the cube map's +Y face. */
    private static int[] topFace(int cube) {
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, cube, 0);
        int[] pixel = Arrays.copyOf(GlClient.pixels(fbo, 512, 512, 1, 1), 3);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL30.glDeleteFramebuffers(fbo);
        return pixel;
    }
}
