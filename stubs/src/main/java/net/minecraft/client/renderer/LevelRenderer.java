package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.world.WorldRendererExtended;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.phys.Vec3;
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
 * pass, each vertex with the block and sky light of the cell its face looks into (the game's light
 * levels: the block light engine's emissions spread by distance, the sky's from the open columns),
 * draws them through the Embeddium chunk renderer, draws the level's entities through the
 * entity render dispatcher, and posts the level stages between those draws in the game's order. Its
 * sky and clouds are the clear colour: renderSky and renderClouds are called where the game calls
 * them and draw nothing of their own.
 */
public class LevelRenderer implements WorldRendererExtended {
    private static final int STRIDE = 28;
    public static final int[][] FACES = {
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    private final SodiumWorldRenderer worldRenderer = new SodiumWorldRenderer();
    /** The chunk builder threads the section tasks run on. */
    private static final ExecutorService BUILDERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Chunk builder");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Pass, int[]> meshes = new EnumMap<>(Pass.class);
    private final MultiBufferSource.BufferSource renderBuffers = MultiBufferSource.m_109900_(Map.of(), new BufferBuilder(4096));
    private final ChunkRenderDispatcher dispatcher = new ChunkRenderDispatcher();
    private boolean vanillaMeshing;
    private BlockPos failingSection;
    private ClientLevel level;
    private Function<BlockState, float[]> sprites = state -> new float[]{0F, 0F, 1F, 1F};
    private int atlasTexture;
    private int rebuilds;
    /** The emitting blocks (their emission) and each column's highest occluding block, for the vertex light. */
    private Map<BlockPos, Integer> emitters = Map.of();
    private Map<Long, Integer> tops = Map.of();
    /** Each meshed section's quads by pass (by origin), and the sections to mesh again before the next draw. */
    private final Map<BlockPos, Map<Pass, List<float[]>>> sectionQuads = new HashMap<>();
    private final Set<BlockPos> dirtySections = new HashSet<>();

    private enum Pass { SOLID, CUTOUT, TRANSLUCENT }

    @Override
    public SodiumWorldRenderer sodium$getWorldRenderer() {
        return worldRenderer;
    }

    /** Stand-in client hook: the block atlas texture and each block's sprite rectangle (u0, v0, u1, v1). */
    public void setBlockAtlas(int texture, Function<BlockState, float[]> sprites) {
        this.atlasTexture = texture;
        this.sprites = sprites;
        Minecraft.m_91087_().m_91290_().setSkin(entitySolid(), sprites.apply(Blocks.f_50141_.m_49966_()));
    }

    /** As the game does when the client's level changes: reloads the Embeddium renderer and remeshes. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        m_109818_();
    }

    /**
     * A block of the level changed, as the game's setBlockDirty: the sections of the block and its
     * neighbours are meshed again before the next draw; when its light or occlusion changed, those
     * within the light's reach too, as the light engine marks the sections whose light it changed.
     */
    public void blockChanged(BlockPos pos, boolean light) {
        int reach = light ? 15 : 1;
        for (int x = pos.m_123341_() - reach >> 4; x <= pos.m_123341_() + reach >> 4; x++) {
            for (int y = pos.m_123342_() - reach >> 4; y <= pos.m_123342_() + reach >> 4; y++) {
                for (int z = pos.m_123343_() - reach >> 4; z <= pos.m_123343_() + reach >> 4; z++) {
                    dirtySections.add(new BlockPos(x << 4, y << 4, z << 4));
                }
            }
        }
    }

    /** Stand-in hook: how many times allChanged rebuilt the terrain meshes. */
    public int rebuilds() {
        return rebuilds;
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
     * The game's allChanged: Embeddium reloads its world renderer here (its programs are compiled
     * again), then every section of the loaded chunks is meshed again.
     */
    public void m_109818_() {
        worldRenderer.reload();
        rebuilds++;
        sectionQuads.clear();
        compile(null);
    }

    /**
     * Meshes the sections at the origins given (null: all) that hold blocks of the loaded chunks,
     * each by a task on the chunk builder threads, and makes one buffer per pass of every meshed
     * section's quads. A section whose meshing fails is left out.
     */
    private void compile(Set<BlockPos> only) {
        if (only != null) sectionQuads.keySet().removeAll(only);
        dirtySections.clear();
        meshes.values().forEach(mesh -> {
            GL30.glDeleteVertexArrays(mesh[0]);
            GL15.glDeleteBuffers(mesh[1]);
        });
        meshes.clear();
        if (level == null) {
            return;
        }
        BlockLightEngine engine = (BlockLightEngine) level.m_5518_().m_75814_(LightLayer.BLOCK);
        Map<BlockPos, Integer> emitting = new HashMap<>();
        Map<Long, Integer> highest = new HashMap<>();
        Map<BlockPos, List<BlockPos>> sections = new LinkedHashMap<>();
        level.blocks().forEach((pos, state) -> {
            int emission = engine.getEmission(pos.m_121878_(), state);
            if (emission > 0) emitting.put(pos, emission);
            if (state.m_60815_()) highest.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
            BlockPos origin = new BlockPos(pos.m_123341_() & ~15, pos.m_123342_() & ~15, pos.m_123343_() & ~15);
            if (level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) && (only == null || only.contains(origin))) {
                sections.computeIfAbsent(origin, key -> new ArrayList<>()).add(pos);
            }
        });
        emitters = emitting;
        tops = highest;
        Map<BlockPos, Future<Map<Pass, List<float[]>>>> built = new LinkedHashMap<>();
        sections.forEach((origin, blocks) -> built.put(origin, BUILDERS.submit(() -> meshSection(origin, blocks))));
        List<String> failed = new ArrayList<>();
        built.forEach((origin, result) -> {
            try {
                sectionQuads.put(origin, result.get());
            } catch (InterruptedException | ExecutionException failure) {
                failed.add(origin + " (" + failure.getCause() + ")");
            }
        });
        if (!sections.isEmpty()) {
            System.out.println("[client] meshed " + sections.size() + (only == null ? " sections (all)" : " changed sections") + " through "
                    + (vanillaMeshing ? "the vanilla rebuild task" : "Embeddium's meshing task") + (failed.isEmpty() ? "" : "; failed: " + failed));
        }
        Map<Pass, List<float[]>> quads = new EnumMap<>(Pass.class);
        sectionQuads.values().forEach(section -> section.forEach((pass, list) -> quads.computeIfAbsent(pass, key -> new ArrayList<>()).addAll(list)));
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

    /**
     * Draws the level as the game's renderLevel does: fog and clear, then each pass, posting each
     * stage after its geometry. The pose stack holds the camera's rotation; the level is drawn
     * relative to the camera.
     */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanos, boolean renderBlockOutline,
                            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!dirtySections.isEmpty()) {
            compile(new HashSet<>(dirtySections));
        }
        // Each level draw notes its own cutout draws (ShaderChunkRenderer.takeCutoutDraws).
        ShaderChunkRenderer.takeCutoutDraws();
        Vec3 position = camera.m_90583_();
        // As the game's fog renderer: the fog takes the sky's colour, the clear colour is the fog's,
        // and terrain fog ends at the render distance (a quarter of the far plane).
        Vec3 sky = level.m_171660_(position, partialTick);
        RenderSystem.setShaderFogColor((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, 1F);
        RenderSystem.setShaderFogStart(GameRenderer.FAR / 4F - Math.max(4F, Math.min(64F, GameRenderer.FAR / 40F)));
        RenderSystem.setShaderFogEnd(GameRenderer.FAR / 4F);
        RenderTarget target = minecraft.m_91385_();
        target.m_83931_((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        renderSky(poseStack, projection, partialTick, camera, false, () -> {});
        post(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, projection);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        renderChunkLayer(RenderType.m_110451_(), poseStack, position.f_82479_, position.f_82480_, position.f_82481_, projection);
        post(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, projection);
        renderChunkLayer(RenderType.m_110463_(), poseStack, position.f_82479_, position.f_82480_, position.f_82481_, projection);
        post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, poseStack, projection);
        for (Entity entity : level.m_104735_()) {
            // As the game: the camera's own entity is drawn only while the camera is detached from it.
            if (entity != minecraft.f_91074_ || camera.isDetached()) {
                renderEntity(entity, position.f_82479_, position.f_82480_, position.f_82481_, partialTick, poseStack, renderBuffers);
            }
        }
        renderBuffers.m_109911_();
        post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, projection);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        renderChunkLayer(RenderType.m_110466_(), poseStack, position.f_82479_, position.f_82480_, position.f_82481_, projection);
        RenderSystem.disableBlend();
        post(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, projection);
        renderClouds(poseStack, projection, partialTick, position.f_82479_, position.f_82480_, position.f_82481_);
        post(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, projection);
    }

    /** The game's sky draw (mixin target, Mojang name). */
    public void renderSky(PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera, boolean foggy,
            Runnable fogSetup) {
    }

    /** The game's cloud draw (mixin target, Mojang name). */
    public void renderClouds(PoseStack poseStack, Matrix4f projection, float partialTick, double cameraX, double cameraY,
            double cameraZ) {
    }

    /**
     * Renders one entity at its position relative to the camera, as the game's renderEntity does,
     * with the packed light (block and sky level, times 16) of the cell it stands in.
     */
    private void renderEntity(Entity entity, double cameraX, double cameraY, double cameraZ, float partialTick,
                              PoseStack poseStack, MultiBufferSource buffers) {
        Vec3 at = entity.m_20182_();
        int[] light = light(new BlockPos((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_), (int) Math.floor(at.f_82481_)));
        Minecraft.m_91087_().m_91290_().render(entity, at.f_82479_ - cameraX, at.f_82480_ - cameraY, at.f_82481_ - cameraZ,
                entity.m_146908_(), partialTick, poseStack, buffers, light[0] << 4 | light[1] << 20);
    }

    private static void post(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projection) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projection));
    }

    /**
     * Draws one chunk layer (solid, cutout or translucent) through the Embeddium chunk renderer, into
     * whichever target is bound, relative to the camera at x, y, z.
     */
    private void renderChunkLayer(RenderType type, PoseStack poseStack, double x, double y, double z, Matrix4f projection) {
        Pass pass = type == RenderType.m_110451_() ? Pass.SOLID : type == RenderType.m_110463_() ? Pass.CUTOUT : Pass.TRANSLUCENT;
        int[] mesh = meshes.get(pass);
        if (mesh == null) {
            return;
        }
        TerrainRenderPass renderPass = pass == Pass.SOLID ? DefaultTerrainRenderPasses.SOLID
                : pass == Pass.CUTOUT ? DefaultTerrainRenderPasses.CUTOUT : DefaultTerrainRenderPasses.TRANSLUCENT;
        Matrix4f modelView = new Matrix4f(poseStack.m_85850_().m_252922_()).translate((float) -x, (float) -y, (float) -z);
        worldRenderer.drawChunkLayer(renderPass, projection, modelView, () -> {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasTexture);
            GL30.glBindVertexArray(mesh[0]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh[2]);
            GL30.glBindVertexArray(0);
        });
    }

    /**
     * The solid entity render type over the block atlas: the game's solid entity shader with the
     * render system's matrices, as an entity render type draws.
     */
    private RenderType entitySolid() {
        return new RenderType("entity_solid", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, () -> {
            ShaderInstance shader = GameRenderer.entitySolidShader();
            shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
            shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            if (shader.inverseViewRotation != null) {
                shader.inverseViewRotation.m_5679_(new Matrix4f().set(RenderSystem.getInverseViewRotationMatrix()));
            }
            shader.m_173350_("Sampler0", atlasTexture);
            shader.setFogUniforms();
            shader.apply();
        }, () -> GameRenderer.entitySolidShader().clear());
    }

    private static Pass passOf(BlockState state) {
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return Pass.TRANSLUCENT;
        }
        return state.m_60734_() == Blocks.f_50081_ || state.m_60734_() == Blocks.f_50050_ ? Pass.CUTOUT : Pass.SOLID;
    }

    private static long column(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /**
     * The block and sky light of the cell: the strongest emission less its distance in blocks, and
     * 15 less the distance to a column open to the sky at the cell's height.
     */
    private int[] light(BlockPos cell) {
        int block = 0;
        for (Map.Entry<BlockPos, Integer> emitter : emitters.entrySet()) {
            BlockPos at = emitter.getKey();
            block = Math.max(block, emitter.getValue() - Math.abs(at.m_123341_() - cell.m_123341_())
                    - Math.abs(at.m_123342_() - cell.m_123342_()) - Math.abs(at.m_123343_() - cell.m_123343_()));
        }
        int sky = 0;
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = Math.abs(dx) - 14; dz <= 14 - Math.abs(dx); dz++) {
                if (cell.m_123342_() > tops.getOrDefault(column(cell.m_123341_() + dx, cell.m_123343_() + dz), Integer.MIN_VALUE)) {
                    sky = Math.max(sky, 15 - Math.abs(dx) - Math.abs(dz));
                }
            }
        }
        return new int[]{block, sky};
    }

    /**
     * The game's getLightColor, through which the meshing takes a face's light: the block light (bits
     * 4 to 7) and the sky light (bits 20 to 23) at pos, here as light works them out.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int[] light = Minecraft.m_91087_().f_91060_.light(pos);
        return light[0] << 4 | light[1] << 20;
    }

    private float[] quad(BlockPos pos, int[] face, BlockState state, boolean torch) {
        float inset = torch ? 7F / 16F : 0F;
        float top = torch ? 10F / 16F : 1F;
        float x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        float[][] corners = face(new float[]{x + inset, y, z + inset}, new float[]{x + 1 - inset, y + top, z + 1 - inset}, face);
        float[] uv = sprites.apply(state);
        // Faces are lit by direction, as the game's flat shading does: top 1.0, sides 0.8/0.6, bottom 0.5.
        float shade = face[1] != 0 ? (face[1] > 0 ? 1F : 0.5F) : face[0] != 0 ? 0.6F : 0.8F;
        // Leaves take the biome's foliage colour, as the game's block colours tint them; Sodium multiplies it in.
        int tint = state.m_60734_() == Blocks.f_50050_ ? BiomeColors.m_108804_(level, pos) : 0xFFFFFF;
        float alpha = passOf(state) == Pass.TRANSLUCENT ? 0.7F : 1F;
        int light = getLightColor(level, state, torch ? pos : pos.m_7918_(face[0], face[1], face[2]));
        float[] out = new float[6 * 11];
        int[] triangles = {0, 1, 2, 0, 2, 3};
        for (int i = 0; i < 6; i++) {
            float[] corner = corners[triangles[i]];
            System.arraycopy(corner, 0, out, i * 11, 3);
            out[i * 11 + 3] = shade * (tint >> 16 & 255) / 255F;
            out[i * 11 + 4] = shade * (tint >> 8 & 255) / 255F;
            out[i * 11 + 5] = shade * (tint & 255) / 255F;
            out[i * 11 + 6] = alpha;
            out[i * 11 + 7] = corner[3] == 0 ? uv[0] : uv[2];
            out[i * 11 + 8] = corner[4] == 0 ? uv[3] : uv[1];
            out[i * 11 + 9] = light >> 4 & 15;
            out[i * 11 + 10] = light >> 20 & 15;
        }
        return out;
    }

    /**
     * The four corners (x, y, z, cu, cv) of one face of the box lo..hi, counter-clockwise seen from
     * outside as culling expects: u x v points along +z for the z faces and against the axis for
     * the others, so those are walked the other way round.
     */
    public static float[][] face(float[] lo, float[] hi, int[] face) {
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
                data.putFloat(quad[i * 11]).putFloat(quad[i * 11 + 1]).putFloat(quad[i * 11 + 2]);
                for (int c = 3; c < 7; c++) {
                    data.put((byte) Math.round(quad[i * 11 + c] * 255F));
                }
                data.putFloat(quad[i * 11 + 7]).putFloat(quad[i * 11 + 8]);
                data.put((byte) quad[i * 11 + 9]).put((byte) quad[i * 11 + 10]).putShort((short) 0);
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
        // The light levels (block, sky), 0 to 15, as Sodium's a_LightCoord.
        GL20.glEnableVertexAttribArray(3);
        GL20.glVertexAttribPointer(3, 2, GL11.GL_UNSIGNED_BYTE, false, STRIDE, 24L);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return new int[]{vao, vbo, vertices};
    }
}
