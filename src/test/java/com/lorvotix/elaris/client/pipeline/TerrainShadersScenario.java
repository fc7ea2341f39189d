package com.lorvotix.elaris.client.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.ShaderReport;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Runs in the transforming loader (TerrainShadersTest): the terrain and entity programs Elaris
 * binds, compiled in the stand-in client as the game compiles them. One client serves every case.
 */
public final class TerrainShadersScenario {
    /** Looked up by the chunk mixin in every program, bound only in the water one. */
    private static final Set<String> WATER_ONLY = Set.of("u_ElarisSsrDepthPyramid", "u_ElarisWaterSkyCache",
            "u_ElarisWaterHasSkyCache", "u_ElarisSsrDepthLevels");
    /** Bound by location by others: the block light test, the local light arrays and the high water. */
    private static final Set<String> BY_LOCATION = Set.of("u_ElarisBlockLightCount", "u_ElarisBlockLights",
            "u_ElarisLocalLights", "u_ElarisLocalAtlasRect", "u_ElarisWaterHigh", "u_ElarisWaterTerrainReady",
            "u_ElarisWaterTerrain", "u_ElarisWaterField", "u_ElarisWaterBodies", "u_ElarisWaterFocusedLight",
            "u_ElarisWaterIncomingLight", "u_ElarisWaterIncomingDistance", "u_ElarisWaterIncomingReady",
            "u_ElarisWaterHighAbsorption", "u_ElarisWaterHighScattering", "u_ElarisWaterDomain");
    private static Minecraft minecraft;

    private TerrainShadersScenario() {
    }

    private static void start() throws Exception {
        if (minecraft == null) {
            minecraft = GlClient.start("terrain-shaders", 96, 54);
            Main.enterLevel(minecraft);
        }
    }

    private static void frames(int count) {
        QualityConfigReload.invalidate();
        for (int i = 0; i < count; i++) Main.frame(minecraft);
    }

    /**
     * Each permutation the features select (sky light, local shadows, the vanilla volume, its
     * cutout, entity shadows, the block light test, water, LOW lighting): each pass's program holds
     * exactly the uniforms the chunk mixin binds for it (its required ones, else it had fallen
     * back; the water-only optional ones outside water; no other Elaris uniform but those bound by
     * location), and the entity programs every uniform and sampler the entity mixin binds.
     */
    public static void permutations() throws Exception {
        start();
        boolean[][] cases = {
                {true, true, true, true, true, false, true, false},
                {true, false, false, true, true, false, true, false},
                {true, false, false, true, false, false, false, false},
                {false, false, true, false, true, false, true, false},
                {false, true, true, true, false, false, true, true},
                {false, true, false, true, true, false, false, false},
                {false, false, false, true, true, true, false, false}};
        for (boolean[] on : cases) {
            ElarisConfig.Client c = ElarisConfig.CLIENT;
            c.skyLightEnabled.set(on[0]);
            c.gpuShadowsEnabled.set(on[1]);
            c.neoGpuVanillaEnabled.set(on[2]);
            c.neoGpuVanillaCutoutEnabled.set(on[3]);
            c.skyEntityShadowsEnabled.set(on[4]);
            c.blockLightTestEnabled.set(on[5]);
            c.waterEnabled.set(on[6]);
            c.lightingQuality.set(on[7] ? ElarisConfig.LightingQuality.LOW : ElarisConfig.LightingQuality.HIGH);
            frames(2);
            assertFalse(ElarisShaderFallbackState.terrainShaderDisabled || ElarisShaderFallbackState.waterShaderDisabled,
                    Arrays.toString(on));
            for (Map.Entry<String, GlProgram<ChunkShaderInterface>> linked : ShaderChunkRenderer.linkedPrograms().entrySet()) {
                GlProgram<ChunkShaderInterface> program = linked.getValue();
                boolean water = on[6] && linked.getKey().contains("translucent");
                assertEquals(water ? Set.of() : WATER_ONLY, Set.copyOf(program.missingUniforms()), linked.getKey());
                for (String name : activeUniforms(program.handle())) {
                    assertTrue(!name.startsWith("u_Elaris") && !name.startsWith("u_Quality")
                            || program.boundUniforms().contains(name) || BY_LOCATION.contains(name), name + " in " + linked.getKey());
                }
            }
            for (ShaderInstance shader : GameRenderer.entityShaders()) {
                assertEquals(List.of(), ShaderReport.missing(shader), shader.getName());
            }
        }
    }

    /**
     * The atlas stitch builds the material maps: BUILTIN the built-in values at a sixteenth of the
     * atlas, LABPBR the packs' _n and _s maps at full size, following the lava's animation.
     */
    public static void pbrMaps() throws Exception {
        start();
        ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.BUILTIN);
        untilReady();
        ByteBuffer builtin = texels(PbrMaterialResources.specularTexture());
        assertEquals(8 * 4, builtin.capacity(), "BUILTIN maps are not a sixteenth of the 128 x 16 atlas");
        // Stone: smoothness 24, reflectance 10, porosity 32.
        assertEquals(List.of(24, 10, 32), List.of(builtin.get(0) & 255, builtin.get(1) & 255, builtin.get(2) & 255));
        ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.LABPBR);
        untilReady();
        ByteBuffer specular = texels(PbrMaterialResources.specularTexture());
        // stone_s.png: smoothness 150 on the cobbles' tops.
        assertEquals(150, specular.get((4 * 128 + 4) * 4) & 255);
        // The lava sprite (x 32 to 47) shows its next frame each tick, and its normal map with it.
        ByteBuffer before = texels(PbrMaterialResources.normalTexture());
        frames(1);
        ByteBuffer after = texels(PbrMaterialResources.normalTexture());
        assertNotEquals(before.get((8 * 128 + 40) * 4), after.get((8 * 128 + 40) * 4), "the lava's normal map did not follow its animation");
    }

    /**
     * A leaf block under the camera moves from frame to frame with plantsWave on and stands still
     * with it off; every pass of a frame sways it alike.
     */
    public static void leavesWave() throws Exception {
        start();
        BlockPos leaves = new BlockPos(10, 66, 8);
        minecraft.f_91073_.m_7731_(leaves, Blocks.f_50050_.m_49966_(), 3);
        minecraft.f_91063_.m_109153_().place(10.5, 69.0, 8.5, 0F, 90F);
        // Without the anti-aliasing's jitter, a still frame is drawn the same each time.
        ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.OFF);
        for (boolean wave : new boolean[]{false, true}) {
            ElarisConfig.CLIENT.plantsWaveEnabled.set(wave);
            frames(2);
            int[] before = GlClient.pixels(minecraft.m_91385_().f_83920_, 36, 16, 24, 22);
            frames(1);
            assertEquals(wave, !Arrays.equals(before, GlClient.pixels(minecraft.m_91385_().f_83920_, 36, 16, 24, 22)), "plantsWave " + wave);
        }
        // From the side through the two-pass cutout: the colour pass meets the depth of its
        // prepass, so the waving leaf keeps as many leaf-coloured pixels as the still one.
        minecraft.f_91063_.m_109153_().place(10.5, 67.5, 4.0, 0F, 15F);
        ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(true);
        ElarisConfig.CLIENT.neoGpuVanillaCutoutEnabled.set(true);
        int[] leafColoured = new int[2];
        for (int wave = 0; wave < 2; wave++) {
            ElarisConfig.CLIENT.plantsWaveEnabled.set(wave == 1);
            frames(2);
            int[] leaf = GlClient.pixels(minecraft.m_91385_().f_83920_, 44, 24, 8, 8);
            for (int i = 0; i < leaf.length; i += 4) if (leaf[i + 1] > leaf[i + 2]) leafColoured[wave]++;
        }
        assertTrue(leafColoured[1] > leafColoured[0] * 3 / 4, "still, waving: " + Arrays.toString(leafColoured));
        minecraft.f_91073_.m_7731_(leaves, Blocks.f_50016_.m_49966_(), 3);
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 0F, 32F);
        ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.SMAA_2X);
    }

    /**
     * A water or terrain program that does not compile is replaced by the plain program, its
     * Elaris shader disabled and the terrain rebuilt; a resource reload tries the Elaris one again.
     */
    public static void fallback() throws Exception {
        start();
        ElarisConfig.CLIENT.waterEnabled.set(true);
        frames(1);
        int rebuilds = minecraft.f_91060_.rebuilds();
        try {
            ShaderLoader.brokenDefine = "ELARIS_WATER";
            ElarisShaderFallbackState.requestRebuild();
            frames(2);
            assertTrue(ElarisShaderFallbackState.waterShaderDisabled && !ElarisShaderFallbackState.terrainShaderDisabled);
            assertFalse(elarisProgram("translucent"), "the water pass kept an Elaris program");
            assertEquals(rebuilds + 2, minecraft.f_91060_.rebuilds(), "the failure did not rebuild the terrain");
            ShaderLoader.brokenDefine = "ELARIS";
            ElarisShaderFallbackState.onResourceReload();
            frames(2);
            assertTrue(ElarisShaderFallbackState.terrainShaderDisabled && !elarisProgram("solid"));
        } finally {
            ShaderLoader.brokenDefine = null;
        }
        ElarisShaderFallbackState.onResourceReload();
        frames(1);
        assertFalse(ElarisShaderFallbackState.terrainShaderDisabled || ElarisShaderFallbackState.waterShaderDisabled);
        assertTrue(elarisProgram("translucent") && elarisProgram("solid"));
    }

    /** Whether the pass's program is an Elaris one: the mixin bound Elaris uniforms in it. */
    private static boolean elarisProgram(String pass) {
        return ShaderChunkRenderer.linkedPrograms().get("TerrainRenderPass[" + pass + "]").boundUniforms().stream()
                .anyMatch(name -> name.startsWith("u_Quality"));
    }

    private static void untilReady() {
        long end = System.nanoTime() + 20_000_000_000L;
        do frames(1); while (!PbrMaterialResources.ready() && System.nanoTime() < end);
        assertTrue(PbrMaterialResources.ready(), "no material maps");
    }

    private static ByteBuffer texels(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        ByteBuffer texels = BufferUtils.createByteBuffer(GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
                * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texels;
    }

    private static List<String> activeUniforms(int program) {
        return IntStream.range(0, GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS))
                .mapToObj(i -> GL20.glGetActiveUniform(program, i, BufferUtils.createIntBuffer(1), BufferUtils.createIntBuffer(1))
                        .replace("[0]", "")).toList();
    }
}
