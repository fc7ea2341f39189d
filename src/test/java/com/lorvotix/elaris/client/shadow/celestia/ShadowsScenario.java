/*
 * Renders frames of one shared client and labels each AFTER_LEVEL stage event as atlas, entity,
 * cascade or main, then asserts on those label lists, on frame-state identity, on texture release
 * and on summed red in the frame. frame() starts the client and registers the listener only on its
 * first call, clears the shared list, draws one frame and returns a copy. Because every scenario
 * method shares the client, each ends by setting the camera, day time, blocks and config it
 * changed to fixed values before the next one runs.
 */
package com.lorvotix.elaris.client.shadow.celestia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.GlClient;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.opengl.GL11;

/**
 * Runs in the transforming loader (ShadowsTest): frames of the stand-in client, each level draw
 * noted by the shadow pass it is.
 */
public final class ShadowsScenario {
    /**
     * Filled by the listener in the order the events fire and emptied at the start of every
     * frame() call.
     */
    private static final List<String> draws = new ArrayList<>();
    private static Minecraft minecraft;

    private ShadowsScenario() {
    }

    private static List<String> frame() throws Exception {
        // The listener is added inside this block so it is registered once; adding it per frame
        // would write one label per listener for each event.
        if (minecraft == null) {
            minecraft = GlClient.start("shadows", 96, 54);
            Main.enterLevel(minecraft);
            // The render scale is set once here and holds for every scenario.
            ElarisConfig.CLIENT.realisticShadowsRenderScale.set(0.25);
            MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
                if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
                CelestiaShadowEngine sky = CelestiaShadowEngine.get();
                // The order of the checks decides the label: an atlas capture pass is "atlas" even
                // if the entity or rebuild flags are also set, and "main" is only what none of
                // them claims.
                draws.add(ElarisEngine.isGpuShadowAtlasCapturePass() ? "atlas" : sky.isRenderingEntityShadowPass() ? "entity"
                        : sky.isRebuildingShadowMap() ? "cascade" : "main");
            });
        }
        draws.clear();
        Main.frame(minecraft);
        // A copy, so the next frame() clearing draws cannot change a list a caller still holds.
        return List.copyOf(draws);
    }

    /** The same state object while nothing changes, a new one when the camera turns. */
    public static void frameState() throws Exception {
        frame();
        CelestiaFrameState state = CelestiaShadowEngine.get().frameState();
        frame();
        // assertSame checks identity: with no change, the engine must reuse the state object
        // rather than build an equal one.
        assertSame(state, CelestiaShadowEngine.get().frameState());
        // Only the yaw differs, 10 instead of 0, which must give a different near light-from-view
        // value.
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 10F, 32F);
        frame();
        assertNotEquals(state.nearLightFromView(), CelestiaShadowEngine.get().frameState().nearLightFromView());
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 0F, 32F);
    }

    /**
     * A chunk under the cascades redraws them and a far one does not; a block changed there redraws
     * them and the tiles of the two torches within reach, without a reload; a Sodium reload redraws
     * all; switching the shadows off frees their textures.
     */
    public static void dirtyAndRelease() throws Exception {
        frame();
        // Asserted on the second frame, after the one at 458, so only the steady passes are
        // expected.
        assertEquals(List.of("entity", "main"), frame());
        // Chunk 100, 100 lies outside the cascades, so nothing extra is drawn; chunk 1, 1 below
        // adds two cascade draws.
        CelestiaShadowEngine.get().markChunkDirty(100, 100);
        assertEquals(List.of("entity", "main"), frame());
        CelestiaShadowEngine.get().markChunkDirty(1, 1);
        assertEquals(List.of("cascade", "cascade", "entity", "main"), frame());
        int rebuilds = minecraft.f_91060_.rebuilds();
        minecraft.f_91073_.m_7731_(new BlockPos(22, 66, 22), Blocks.f_50069_.m_49966_(), 3);
        List<String> changed = frame();
        // Only the first three labels are fixed in order; the atlas draws follow and are counted
        // instead.
        assertEquals(List.of("cascade", "cascade", "entity"), changed.subList(0, 3));
        // 12 atlas draws, six for each of the two torches within reach of the changed block.
        assertEquals(2 * 6, changed.stream().filter("atlas"::equals).count(), changed.toString());
        // The rebuild count is unchanged: the block change redraws shadows without a terrain
        // rebuild.
        assertEquals(rebuilds, minecraft.f_91060_.rebuilds());
        minecraft.f_91073_.m_7731_(new BlockPos(22, 66, 22), Blocks.f_50016_.m_49966_(), 3);
        ((WorldRendererExtended) minecraft.f_91060_).sodium$getWorldRenderer().reload();
        List<String> reloaded = frame();
        assertEquals(List.of("cascade", "cascade", "entity"), reloaded.subList(0, 3));
        // After the reload the atlas count is 30, six for each of five torches.
        assertEquals(5 * 6, reloaded.stream().filter("atlas"::equals).count(), reloaded.toString());
        // The ids are read before switching off, since afterwards the frame state no longer
        // exposes them.
        int[] textures = {CelestiaShadowEngine.get().frameState().nearDepthTexture(), ElarisGpuShadows.frameState().atlasTexture(),
                GpuShadowVanilla.frameState().volumeTexture()};
        ElarisConfig.CLIENT.skyLightEnabled.set(false);
        ElarisConfig.CLIENT.gpuShadowsEnabled.set(false);
        ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(false);
        // With all three shadow settings off only the main pass is drawn.
        assertEquals(List.of("main"), frame());
        assertSame(CelestiaFrameState.DISABLED, CelestiaShadowEngine.get().frameState());
        // glIsTexture is false once a name has been deleted, so each id must have been freed.
        for (int texture : textures) assertFalse(GL11.glIsTexture(texture), "texture " + texture + " is still held");
        // Turned back on so later scenarios start with the shadows enabled.
        ElarisConfig.CLIENT.skyLightEnabled.set(true);
        ElarisConfig.CLIENT.gpuShadowsEnabled.set(true);
        ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(true);
    }

    /** At night the moon's shadow under the roof leaves the torch there its light on the floor. */
    public static void nightTorchUnderRoof() throws Exception {
        frame();
        BlockPos torch = new BlockPos(23, 65, 23);
        minecraft.f_91073_.setDayTime(18000L);
        minecraft.f_91063_.m_109153_().place(23.5, 67.5, 20.5, 0F, 45F);
        frame();
        int lit = red(GlClient.image(minecraft.m_91385_()));
        minecraft.f_91073_.m_7731_(torch, Blocks.f_50016_.m_49966_(), 3);
        frame();
        int unlit = red(GlClient.image(minecraft.m_91385_()));
        // The threshold 5 * 96 * 54 = 25920 asks for an average of more than 5 extra red per pixel
        // of the 96 x 54 frame with the torch in place.
        assertTrue(lit > unlit + 5 * 96 * 54, "the torch lights nothing: " + lit + " against " + unlit);
        minecraft.f_91073_.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);
        minecraft.f_91073_.setDayTime(1000L);
        minecraft.f_91063_.m_109153_().place(16.0, 74.0, -7.0, 0F, 32F);
    }

    private static int red(int[] rgba) {
        int sum = 0;
        // Sums element 0 of each RGBA group, the red channel, over every pixel.
        for (int i = 0; i < rgba.length; i += 4) sum += rgba[i];
        return sum;
    }
}
