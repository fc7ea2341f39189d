package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, with Embeddium's world
 * renderer attached as Embeddium attaches it. It is no vanilla renderer: it meshes the level's
 * blocks as plain cubes, section by section through the section tasks, into one buffer per terrain
 * pass, draws them through the Embeddium chunk renderer, draws one entity box through the solid
 * entity shader, and posts the level stages between those draws in the game's order.
 */
public class LevelRenderer implements WorldRendererExtended {
    private static final int STRIDE = 24;
    private static final int[][] FACES = {
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    private final SodiumWorldRenderer worldRenderer = new SodiumWorldRenderer();
    /** The chunk builder threads the section tasks run on. */
    private static final ExecutorService BUILDERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Chunk builder");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Pass, int[]> meshes = new EnumMap<>(Pass.class);
    private final ChunkRenderDispatcher dispatcher = new ChunkRenderDispatcher();
    private boolean vanillaMeshing;
    private BlockPos failingSection;
    private ClientLevel level;
    private Function<BlockState, float[]> sprites = state -> new float[]{0F, 0F, 1F, 1F};
    private int atlasTexture;

    private enum Pass { SOLID, CUTOUT, TRANSLUCENT }

    @Override
    public SodiumWorldRenderer sodium$getWorldRenderer() {
        return worldRenderer;
    }

    /** Stand-in client hook: the block atlas texture and each block's sprite rectangle (u0, v0, u1, v1). */
    public void setBlockAtlas(int texture, Function<BlockState, float[]> sprites) {
        this.atlasTexture = texture;
        this.sprites = sprites;
    }

    /** As the game does when the client's level changes: reloads the Embeddium renderer and remeshes. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        worldRenderer.reload();
        m_109818_();
    }

    /**
     * Stand-in client hook: mesh through the vanilla rebuild task instead of Embeddium's meshing
     * task, and make the meshing of the section at failingSection (an origin, or null) fail.
     */
    public void setMeshing(boolean vanilla, BlockPos failingSection) {
        this.vanillaMeshing = vanilla;
        this.failingSection = failingSection;
    }

    /**
     * Rebuilds every terrain mesh of the loaded chunks: each 16-block section holding blocks is
     * meshed by a task on the chunk builder threads, and the sections' quads make one buffer per
     * pass. A section whose meshing fails is left out.
     */
    public void m_109818_() {
        meshes.values().forEach(mesh -> {
            GL30.glDeleteVertexArrays(mesh[0]);
            GL15.glDeleteBuffers(mesh[1]);
        });
        meshes.clear();
        if (level == null) {
            return;
        }
        Map<BlockPos, List<BlockPos>> sections = new LinkedHashMap<>();
        level.blocks().keySet().forEach(pos -> {
            if (level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                sections.computeIfAbsent(new BlockPos(pos.m_123341_() & ~15, pos.m_123342_() & ~15, pos.m_123343_() & ~15),
                        origin -> new ArrayList<>()).add(pos);
            }
        });
        Map<BlockPos, Future<Map<Pass, List<float[]>>>> built = new LinkedHashMap<>();
        sections.forEach((origin, blocks) -> built.put(origin, BUILDERS.submit(() -> meshSection(origin, blocks))));
        Map<Pass, List<float[]>> quads = new EnumMap<>(Pass.class);
        List<String> failed = new ArrayList<>();
        built.forEach((origin, result) -> {
            try {
                result.get().forEach((pass, list) -> quads.computeIfAbsent(pass, key -> new ArrayList<>()).addAll(list));
            } catch (InterruptedException | ExecutionException failure) {
                failed.add(origin + " (" + failure.getCause() + ")");
            }
        });
        if (!sections.isEmpty()) {
            System.out.println("[client] meshed " + sections.size() + " sections through "
                    + (vanillaMeshing ? "the vanilla rebuild task" : "Embeddium's meshing task") + (failed.isEmpty() ? "" : "; failed: " + failed));
        }
        quads.forEach((pass, list) -> meshes.put(pass, upload(list)));
    }

    /** Meshes one section's blocks through a section task, as the game's chunk builder does. */
    @SuppressWarnings("unchecked")
    private Map<Pass, List<float[]>> meshSection(BlockPos origin, List<BlockPos> blocks) {
        Supplier<Map<Pass, List<float[]>>> mesher = () -> {
            if (origin.equals(failingSection)) {
                throw new IllegalStateException("a block model in section " + origin + " failed");
            }
            Map<Pass, List<float[]>> quads = new EnumMap<>(Pass.class);
            for (BlockPos pos : blocks) {
                BlockState state = level.m_8055_(pos);
                Pass pass = passOf(state);
                boolean torch = state.m_60734_() == Blocks.f_50081_;
                for (int[] face : FACES) {
                    BlockState next = level.m_8055_(pos.m_7918_(face[0], face[1], face[2]));
                    if (torch || next.m_60734_() == Blocks.f_50016_ || passOf(next) != Pass.SOLID && next != state) {
                        quads.computeIfAbsent(pass, key -> new ArrayList<>()).add(quad(pos, face, state, torch));
                    }
                }
            }
            return quads;
        };
        if (vanillaMeshing) {
            ChunkRenderDispatcher.RenderChunk chunk = dispatcher.new RenderChunk(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
            return (Map<Pass, List<float[]>>) chunk.createCompileTask(new RenderRegionCache(at -> mesher.get()))
                    .compile(0F, 0F, 0F, new ChunkBufferBuilderPack()).mesh;
        }
        RenderSection section = new RenderSection(origin.m_123341_() >> 4, origin.m_123342_() >> 4, origin.m_123343_() >> 4);
        return (Map<Pass, List<float[]>>) new ChunkBuilderMeshingTask(section).execute(mesher);
    }

    /** Draws the level as the game's renderLevel does, posting each stage after its geometry. */
    public void renderLevel(Camera camera, Matrix4f projection, Matrix4f modelView) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        drawTerrain(Pass.SOLID, DefaultTerrainRenderPasses.SOLID, projection, modelView);
        post(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, projection);
        drawTerrain(Pass.CUTOUT, DefaultTerrainRenderPasses.CUTOUT, projection, modelView);
        post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, projection);
        drawEntity(projection, modelView);
        post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, projection);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        drawTerrain(Pass.TRANSLUCENT, DefaultTerrainRenderPasses.TRANSLUCENT, projection, modelView);
        RenderSystem.disableBlend();
        post(RenderLevelStageEvent.Stage.AFTER_PARTICLES, projection);
    }

    private static void post(RenderLevelStageEvent.Stage stage, Matrix4f projection) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, projection));
    }

    private void drawTerrain(Pass pass, TerrainRenderPass renderPass, Matrix4f projection, Matrix4f modelView) {
        int[] mesh = meshes.get(pass);
        if (mesh == null) {
            return;
        }
        worldRenderer.drawChunkLayer(renderPass, projection, modelView, () -> {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasTexture);
            GL30.glBindVertexArray(mesh[0]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh[2]);
            GL30.glBindVertexArray(0);
        });
    }

    /** One entity-sized box on the floor, in the glowstone sprite, through the solid entity shader as an entity render type draws. */
    private void drawEntity(Matrix4f projection, Matrix4f modelView) {
        ShaderInstance shader = GameRenderer.entitySolidShader();
        if (shader == null) {
            return;
        }
        float[] uv = sprites.apply(Blocks.f_50141_.m_49966_());
        BufferBuilder builder = RenderSystem.renderThreadTesselator().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int[] face : FACES) {
            for (float[] corner : face(new float[]{11.7F, 65F, 3.7F}, new float[]{12.3F, 66.8F, 4.3F}, face)) {
                builder.m_5483_(corner[0], corner[1], corner[2])
                        .m_7421_(corner[3] == 0 ? uv[0] : uv[2], corner[4] == 0 ? uv[3] : uv[1]).m_5752_();
            }
        }
        shader.f_173308_.m_5679_(modelView);
        shader.f_173309_.m_5679_(projection);
        shader.m_173350_("Sampler0", atlasTexture);
        shader.apply();
        BufferUploader.m_231209_(builder.m_231175_());
        shader.clear();
    }

    private static Pass passOf(BlockState state) {
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return Pass.TRANSLUCENT;
        }
        return state.m_60734_() == Blocks.f_50081_ ? Pass.CUTOUT : Pass.SOLID;
    }

    private float[] quad(BlockPos pos, int[] face, BlockState state, boolean torch) {
        float inset = torch ? 7F / 16F : 0F;
        float top = torch ? 10F / 16F : 1F;
        float x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        float[][] corners = face(new float[]{x + inset, y, z + inset}, new float[]{x + 1 - inset, y + top, z + 1 - inset}, face);
        float[] uv = sprites.apply(state);
        // Faces are lit by direction, as the game's flat shading does: top 1.0, sides 0.8/0.6, bottom 0.5.
        float shade = face[1] != 0 ? (face[1] > 0 ? 1F : 0.5F) : face[0] != 0 ? 0.6F : 0.8F;
        float alpha = passOf(state) == Pass.TRANSLUCENT ? 0.7F : 1F;
        float[] out = new float[6 * 9];
        int[] triangles = {0, 1, 2, 0, 2, 3};
        for (int i = 0; i < 6; i++) {
            float[] corner = corners[triangles[i]];
            System.arraycopy(corner, 0, out, i * 9, 3);
            out[i * 9 + 3] = shade;
            out[i * 9 + 4] = shade;
            out[i * 9 + 5] = shade;
            out[i * 9 + 6] = alpha;
            out[i * 9 + 7] = corner[3] == 0 ? uv[0] : uv[2];
            out[i * 9 + 8] = corner[4] == 0 ? uv[3] : uv[1];
        }
        return out;
    }

    /**
     * The four corners (x, y, z, cu, cv) of one face of the box lo..hi, counter-clockwise seen from
     * outside as culling expects: u x v points along +z for the z faces and against the axis for
     * the others, so those are walked the other way round.
     */
    private static float[][] face(float[] lo, float[] hi, int[] face) {
        int axis = face[0] != 0 ? 0 : face[1] != 0 ? 1 : 2;
        int u = axis == 0 ? 2 : 0;
        int v = axis == 1 ? 2 : 1;
        boolean flip = (axis == 2 ? 1 : -1) * face[axis] < 0;
        int[][] order = flip ? new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}} : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        float[][] corners = new float[4][];
        for (int i = 0; i < 4; i++) {
            float[] p = new float[5];
            p[axis] = face[axis] > 0 ? hi[axis] : lo[axis];
            p[u] = order[i][0] == 0 ? lo[u] : hi[u];
            p[v] = order[i][1] == 0 ? lo[v] : hi[v];
            p[3] = order[i][0];
            p[4] = order[i][1];
            corners[i] = p;
        }
        return corners;
    }

    private static int[] upload(List<float[]> quads) {
        int vertices = quads.size() * 6;
        ByteBuffer data = ByteBuffer.allocateDirect(vertices * STRIDE).order(ByteOrder.nativeOrder());
        for (float[] quad : quads) {
            for (int i = 0; i < 6; i++) {
                data.putFloat(quad[i * 9]).putFloat(quad[i * 9 + 1]).putFloat(quad[i * 9 + 2]);
                for (int c = 3; c < 7; c++) {
                    data.put((byte) Math.round(quad[i * 9 + c] * 255F));
                }
                data.putFloat(quad[i * 9 + 7]).putFloat(quad[i * 9 + 8]);
            }
        }
        data.flip();
        int vao = GL30.glGenVertexArrays();
        int vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 12L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, STRIDE, 16L);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return new int[]{vao, vbo, vertices};
    }
}
