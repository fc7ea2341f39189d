/*
 * Renders a flat grey frame through PostEffectPipeline on a 64 by 64 client and reads the centre
 * pixel to see what each setting did. Other effects are switched off once in start, so only fog or
 * tonemap can change the pixel. The fog test checks that moving the slider reuses the same shader
 * program and only updates its FogIntensity uniform. The tonemap test checks the TonemapMode
 * uniform for each colour preset. The swap chain test checks that commit copies the swap target's
 * content back into the scene.
 */
package com.lorvotix.elaris.client.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.client.atmosphere.AtmosphereFog;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** The post chain on a frame: fog, tonemap presets and the swap chain, as the settings say. */
class PostEffectsTest {
    /**
     * Shared by every test; each test restores the settings it changed.
     */
    static Minecraft minecraft;
    static RenderTarget scene;

    @BeforeAll
    static void start() throws Exception {
        minecraft = GlClient.start("post-effects", 64, 64);
        minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
        scene = minecraft.m_91385_();
        // With these effects off, a change in the sampled pixel can only come from the effect
        // under test.
        ElarisConfig.CLIENT.kawaseBloomEnabled.set(false);
        ElarisConfig.CLIENT.skyVolumetricGodRaysEnabled.set(false);
        ElarisConfig.CLIENT.lensFlareEnabled.set(false);
        ElarisConfig.CLIENT.tonemapEnabled.set(false);
        ElarisConfig.CLIENT.atmosphereQuality.set(ElarisConfig.EffectQuality.MINIMUM);
    }

    /** A grey scene whose every pixel is ground 0.9 deep, then the chain. */
    private static int[] frame() {
        scene.m_83947_(true);
        GL11.glClearColor(0.4F, 0.4F, 0.4F, 1F);
        // Depth is cleared to 0.999 so every pixel counts as far ground for fog, then reset to 1.0
        // so later clears use the usual value.
        GL11.glClearDepth(0.999);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glClearDepth(1.0);
        Matrix4f projection = new Matrix4f().setPerspective(1.2F, 1F, 0.05F, 256F);
        PostEffectPipeline.apply(scene, projection, new Matrix4f(), new Vec3(0, 70, 0));
        // Returns the RGBA channels of the pixel at 32,32; a clear of 0.4 grey reads back as 102
        // in each colour channel.
        return GlClient.pixels(scene.f_83920_, 32, 32, 1, 1);
    }

    @Test
    void fogFollowsTheSliderWithoutANewProgram() {
        ElarisConfig.CLIENT.fogIntensity.set(0.0);
        AtmosphereFog.onConfigChanged();
        assertFalse(AtmosphereFog.isEnabled());
        // With fog at 0 the grey 102 must come through untouched and no shared depth snapshot is
        // needed.
        assertArrayEquals(new int[]{102, 102, 102, 255}, frame(), "0 % fog changed the image");
        assertFalse(PostEffectPipeline.needsSharedDepthSnapshot());

        ElarisConfig.CLIENT.fogIntensity.set(1.0);
        AtmosphereFog.onConfigChanged();
        // The program id is kept so the check below can show that changing intensity reused the
        // program rather than building a new one.
        int program = AtmosphereFog.getShader().m_108943_();
        // Index 2 is the blue channel; full fog must move it away from 102.
        assertNotEquals(102, frame()[2], "100 % fog left the image as it was");
        ElarisConfig.CLIENT.fogIntensity.set(0.5);
        AtmosphereFog.onConfigChanged();
        frame();
        assertEquals(program, AtmosphereFog.getShader().m_108943_());
        float[] intensity = new float[1];
        // The uniform is read straight from GL, checking the value the program holds rather than
        // the config.
        GL20.glGetUniformfv(program, GL20.glGetUniformLocation(program, "FogIntensity"), intensity);
        assertEquals(0.5F, intensity[0], 1e-6F);
        ElarisConfig.CLIENT.fogIntensity.set(0.0);
        AtmosphereFog.onConfigChanged();
    }

    @Test
    void tonemapModeFollowsTheColourPreset() {
        ElarisConfig.CLIENT.tonemapEnabled.set(true);
        // Indexed by preset ordinal and sized for three presets.
        int[] looks = new int[3];
        for (ElarisConfig.ColorPreset preset : ElarisConfig.ColorPreset.values()) {
            ElarisConfig.CLIENT.colorPreset.set(preset);
            looks[preset.ordinal()] = frame()[2];
            int program = Tonemap.getShader().m_108943_();
            int[] mode = new int[1];
            GL20.glGetUniformiv(program, GL20.glGetUniformLocation(program, "TonemapMode"), mode);
            // The TonemapMode uniform must equal the preset's ordinal.
            assertEquals(preset.ordinal(), mode[0]);
        }
        // At least one neighbouring pair of presets must give a different blue value.
        assertTrue(looks[0] != looks[1] || looks[1] != looks[2], "the presets look the same");
        ElarisConfig.CLIENT.tonemapEnabled.set(false);
    }

    @Test
    void theSwapChainLeavesTheResultInTheScene() {
        scene.m_83947_(true);
        GL11.glClearColor(0F, 0F, 1F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The swap target must be a separate target with the same f_83915_ and f_83916_ as the
        // scene.
        RenderTarget swap = PostProcessSwapChain.begin(scene);
        assertTrue(swap != scene && swap.f_83915_ == scene.f_83915_ && swap.f_83916_ == scene.f_83916_);
        swap.m_83947_(true);
        GL11.glClearColor(1F, 0F, 0F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The scene was cleared blue and the swap target red, so a red pixel after commit shows
        // the swap content was copied into the scene.
        PostProcessSwapChain.commit(scene);
        assertArrayEquals(new int[]{255, 0, 0, 255}, GlClient.pixels(scene.f_83920_, 32, 32, 1, 1));
    }
}
