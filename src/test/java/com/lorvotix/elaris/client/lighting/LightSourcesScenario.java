/*
 * Builds a Minecraft and a ClientLevel by hand in the transforming loader and walks the
 * light-source tracking through one ordered story. Blocks set before the chunks load become
 * sources once the chunks arrive, and the story checks TorchLightingState, KawaseSourceRegistry
 * and BlockLightingManager's private size against each other. Each later step relies on the config
 * flags and blocks left by the step before, so the order matters. It ends with meshing tasks and
 * their SurfaceGeometryService captures.
 */
package com.lorvotix.elaris.client.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.client.shadow.flood.CpuShadowsEngine;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import net.minecraft.ReportedException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;

import org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask;

/**
 * Runs in the transforming loader (LightSourcesTest): the sources follow chunk loads and drops,
 * block changes (the player's at once, others at the next tick) and the view radius; lava-only
 * emission follows torch lighting, and without the GPU local lights the CPU gives the sources'
 * light, shadowed with shadows.neoCpu; the meshing tasks begin, finish and discard captures.
 */
public final class LightSourcesScenario {
    /**
     * TORCH and LAVA sit in chunk 0,0, while LANTERN at x 20 sits in chunk 1,0, so dropping chunk
     * 1,0 later removes only LANTERN.
     */
    private static final BlockPos TORCH = new BlockPos(1, 65, 1);
    private static final BlockPos LAVA = new BlockPos(5, 64, 1);
    private static final BlockPos LANTERN = new BlockPos(20, 65, 2);

    private LightSourcesScenario() {
    }

    public static void run() throws Exception {
        Path gameDir = TestGameDir.create("light-sources");
        ModLoader.get().loadMods(gameDir);
        Minecraft minecraft = new Minecraft(gameDir.toFile(), new Window(0L, 854, 480), null);
        ElarisConfig.CLIENT.rtxEnabled.set(true);
        ElarisConfig.CLIENT.blockLightTestEnabled.set(true);
        ClientLevel level = new ClientLevel(new DimensionType(true), new DimensionSpecialEffects.OverworldEffects(), 2);
        minecraft.f_91073_ = level;
        // The camera is placed before any chunk loads.
        minecraft.f_91063_.m_109153_().place(10.0, 66.0, 2.0, 0F, 0F);
        level.m_7731_(TORCH, Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(LAVA, Blocks.f_49991_.m_49966_(), 3);
        level.m_7731_(LANTERN, Blocks.f_50386_.m_49966_(), 3);
        // Chunks 0,0 and 1,0 are loaded after their blocks were set, so the sources must be picked
        // up from the chunk loads.
        level.m_7726_().replaceWithPacketData(0, 0, null, null, null);
        level.m_7726_().replaceWithPacketData(1, 0, null, null, null);
        level.tick(() -> true);
        // Seen from x 30, LANTERN is 10 blocks away and TORCH 29, so LANTERN comes first; LAVA is
        // not in this list, while the registry and size count all three.
        assertEquals(List.of(LANTERN, TORCH), sources());
        assertEquals(3, KawaseSourceRegistry.get().size());
        // size is private and static, so it is read by reflection.
        Field size = BlockLightingManager.class.getDeclaredField("size");
        size.setAccessible(true);
        assertEquals(3, size.getInt(null));

        // Lava-only while torch lighting is on, every source again once it is off.
        BlockLightEngine engine = (BlockLightEngine) level.m_5518_().m_75814_(LightLayer.BLOCK);
        // With rtxEnabled true the TORCH state emits 0 and the LAVA state 15, so the engine keeps
        // only lava light and TORCH reads 0.
        assertEquals(List.of(0, 15), emission(engine));
        assertEquals(0, level.m_5518_().checkedLight(TORCH));
        ElarisConfig.CLIENT.rtxEnabled.set(false);
        level.tick(() -> true);
        // Once rtxEnabled is false and a tick has run, the TORCH state emits 14 again and TORCH
        // reads 14.
        assertEquals(List.of(14, 15), emission(engine));
        assertEquals(14, level.m_5518_().checkedLight(TORCH));

        BlockPos placed = new BlockPos(3, 65, 1);
        // A block set directly on the level takes effect only at the next tick, while useItemOn
        // adds placed at once; so TORCH is still listed until the tick.
        level.m_7731_(TORCH, Blocks.f_50016_.m_49966_(), 3);
        minecraft.f_91072_.useItemOn(placed, Blocks.f_50081_.m_49966_());
        assertEquals(List.of(LANTERN, placed, TORCH), sources());
        level.tick(() -> true);
        assertEquals(List.of(LANTERN, placed), sources());

        // Torch lighting without the GPU local lights: the CPU gives the sources' light to the
        // terrain, and with shadows.neoCpu not behind a block of their layer.
        BlockPos front = placed.m_7918_(-1, 0, 0), behind = placed.m_7918_(4, 0, 0);
        level.m_7731_(placed.m_7918_(2, 0, 0), Blocks.f_50069_.m_49966_(), 3);
        ElarisConfig.CLIENT.rtxEnabled.set(true);
        ElarisConfig.CLIENT.gpuShadowsEnabled.set(false);
        level.tick(() -> true);
        CpuShadowsEngine.update(minecraft);
        assertEquals(List.of(13, 10), List.of(terrainLight(level, front), terrainLight(level, behind)));
        // With neoCpu on, behind must drop below 10 because the block stands between it and
        // placed, while front stays 13.
        ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(true);
        CpuShadowsEngine.update(minecraft);
        assertEquals(13, terrainLight(level, front));
        assertTrue(terrainLight(level, behind) < 10, "the block casts no shadow");
        // With GPU shadows back on, the CPU no longer gives the sources' light, so front reads 0.
        ElarisConfig.CLIENT.gpuShadowsEnabled.set(true);
        CpuShadowsEngine.update(minecraft);
        assertEquals(0, terrainLight(level, front));
        // Flags are reset and a tick run so the chunk steps below start with torch lighting off.
        ElarisConfig.CLIENT.rtxEnabled.set(false);
        ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(false);
        level.tick(() -> true);

        // Dropping chunk 1,0 removes LANTERN from both the sources and the registry, three down to
        // two.
        level.m_7726_().drop(1, 0);
        assertEquals(List.of(placed), sources());
        assertEquals(2, KawaseSourceRegistry.get().size());
        // The registry still counts two after chunk 1,0 is reloaded and the view radius set to 0.
        level.m_7726_().replaceWithPacketData(1, 0, null, null, null);
        level.m_7726_().updateViewRadius(0);
        assertEquals(2, KawaseSourceRegistry.get().size());

        // Captures: one section per finished task; a failed Embeddium task is discarded; a failed
        // vanilla task leaves its capture open until the thread's next one.
        SurfaceGeometryService surfaces = SurfaceGeometryService.get();
        // RenderSection takes section coordinates, so section 0,4,0 is captured as block position
        // 0,64,0.
        new ChunkBuilderMeshingTask(new RenderSection(0, 4, 0)).execute(() -> null);
        // The failed Embeddium task is wrapped in a ReportedException and leaves neither a capture
        // nor an open one behind.
        assertThrows(ReportedException.class, () -> new ChunkBuilderMeshingTask(new RenderSection(0, 3, 0)).execute(() -> {
            throw new IllegalStateException("mesh failed");
        }));
        assertEquals(Set.of(new BlockPos(0, 64, 0)), surfaces.capturedSections());
        assertEquals(0, surfaces.openCaptures());
        // RenderChunk takes block coordinates, so its capture appears as 0,48,0.
        ChunkRenderDispatcher.RenderChunk section = new ChunkRenderDispatcher().new RenderChunk(0, 48, 0);
        // The failed vanilla compile leaves one capture open; the next compile on the same thread
        // closes it and records 0,48,0.
        assertThrows(IllegalStateException.class, () -> section.createCompileTask(new RenderRegionCache(origin -> {
            throw new IllegalStateException("mesh failed");
        })).compile(0F, 0F, 0F, new ChunkBufferBuilderPack()));
        assertEquals(1, surfaces.openCaptures());
        section.createCompileTask(new RenderRegionCache(origin -> null)).compile(0F, 0F, 0F, new ChunkBufferBuilderPack());
        assertEquals(Set.of(new BlockPos(0, 64, 0), new BlockPos(0, 48, 0)), surfaces.capturedSections());
        assertEquals(0, surfaces.openCaptures());
    }

    private static List<BlockPos> sources() {
        // Searches from x 30 within a squared radius of 64 times 64, 4096, for at most 16 sources.
        return List.of(TorchLightingState.get().getClosestSources(new Vec3(30.0, 65.0, 1.5), 64.0 * 64.0, 16));
    }

    /** The block light the terrain's vertices take at pos. */
    private static int terrainLight(ClientLevel level, BlockPos pos) {
        // Takes bits 4 to 7 of the packed value from getLightColor, the block light level from 0
        // to 15.
        return LevelRenderer.getLightColor(level, Blocks.f_50016_.m_49966_(), pos) >> 4 & 15;
    }

    private static List<Integer> emission(BlockLightEngine engine) {
        BlockState torch = Blocks.f_50081_.m_49966_();
        BlockState lava = Blocks.f_49991_.m_49966_();
        // Returns the TORCH value first and the LAVA value second, so checks read as pairs such as
        // 0 then 15.
        return List.of(engine.getEmission(TORCH.m_121878_(), torch), engine.getEmission(LAVA.m_121878_(), lava));
    }
}
