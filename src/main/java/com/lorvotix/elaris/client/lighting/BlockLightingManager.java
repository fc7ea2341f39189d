package com.lorvotix.elaris.client.lighting;

import com.lorvotix.elaris.config.ElarisConfig;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

/**
 * The block light test (blockLightTest): the light-emitting blocks of the loaded chunks, indexed by
 * chunk column as the columns load or their sources change; each tick picks the ones nearest the
 * camera, and bind sends them to a terrain program (u_ElarisBlockLightCount, u_ElarisBlockLights)
 * or an entity shader (ElarisBlockLightCount, ElarisBlockLights): per light a vec4 of the block
 * centre relative to the camera and its emission over 15.
 */
public final class BlockLightingManager {
    private static final int MAX_LIGHTS = 16;
    private static final double RADIUS = 32.0;

    /** Packed positions of the emitting blocks, by packed chunk column. */
    private static final Map<Long, long[]> CHUNKS = new HashMap<>();
    private static final NearestSourceSelector SELECTOR = new NearestSourceSelector();
    /** x, y, z of the block centre and the emission over 15, for each selected light. */
    private static final double[] lights = new double[MAX_LIGHTS * 4];
    private static final FloatBuffer upload = BufferUtils.createFloatBuffer(MAX_LIGHTS * 4);
    /** How many lights the last tick selected. */
    private static int size;

    private BlockLightingManager() {}

    public static boolean enabled() {
        return ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.blockLightTestEnabled);
    }

    /** Indexes the chunk's emitting blocks, replacing what the column held. */
    public static void onChunk(ClientLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        LongArrayList found = new LongArrayList();
        ChunkLightScan.forEachEmitter(level, pos.f_45578_, pos.f_45579_, (block, state) -> found.add(block.m_121878_()));
        CHUNKS.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), found.toLongArray());
    }

    public static void removeChunk(int chunkX, int chunkZ) {
        CHUNKS.remove(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Forgets every column and selected light, as the level changes. */
    public static void clear() {
        CHUNKS.clear();
        size = 0;
    }

    /** Selects the lights nearest the camera, or none while the test is off. */
    public static void tick(ClientLevel level) {
        size = 0;
        if (!enabled()) return;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        SELECTOR.begin(MAX_LIGHTS);
        for (long[] column : CHUNKS.values()) {
            for (long key : column) ChunkLightScan.offerWithin(SELECTOR, key, camera, RADIUS * RADIUS);
        }
        for (long key : SELECTOR.sortedKeys()) {
            BlockPos pos = BlockPos.m_122022_(key);
            lights[size * 4] = pos.m_123341_() + 0.5;
            lights[size * 4 + 1] = pos.m_123342_() + 0.5;
            lights[size * 4 + 2] = pos.m_123343_() + 0.5;
            lights[size * 4 + 3] = level.m_8055_(pos).m_60791_() / 15.0;
            size++;
        }
    }

    /**
     * Sends the selected lights to the current program; entity selects the entity shaders' names.
     * A program without the uniforms gets nothing.
     */
    public static void bind(int program, boolean entity) {
        String prefix = entity ? "Elaris" : "u_Elaris";
        int count = GL20.glGetUniformLocation(program, prefix + "BlockLightCount");
        int array = GL20.glGetUniformLocation(program, prefix + "BlockLights");
        if (count >= 0) GL20.glUniform1i(count, size);
        if (array < 0 || size == 0) return;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        upload.clear();
        for (int i = 0; i < size; i++) {
            upload.put((float) (lights[i * 4] - camera.f_82479_)).put((float) (lights[i * 4 + 1] - camera.f_82480_))
                    .put((float) (lights[i * 4 + 2] - camera.f_82481_)).put((float) lights[i * 4 + 3]);
        }
        upload.flip();
        GL20.glUniform4fv(array, upload);
    }
}
