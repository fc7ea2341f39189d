package me.jellysquid.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.gl.shader.GlShader;
import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer: one terrain program
 * per ChunkShaderOptions, compiled on first use from assets/sodium/shaders/blocks/block_layer_opaque.{vsh,fsh}
 * (cutout passes get "#define USE_FRAGMENT_DISCARD"); fragment output "fragColor" is bound to colour 0.
 */
public class ShaderChunkRenderer implements ChunkRenderer {
    private static final String SHADER_PATH = "blocks/block_layer_opaque";

    private static final List<String> CUTOUT_DRAWS = new ArrayList<>();
    private static final Map<String, GlProgram<ChunkShaderInterface>> LINKED = new LinkedHashMap<>();
    private final Map<ChunkShaderOptions, GlProgram<ChunkShaderInterface>> programs = new HashMap<>();

    protected GlProgram<ChunkShaderInterface> activeProgram;

    @Override
    public void render(Matrix4fc projection, Matrix4fc modelView, TerrainRenderPass pass, Runnable drawCommands) {
        begin(pass);
        // Unlike Sodium, each cutout pass here reads back the GL depth function and colour write
        // mask in effect at draw time, for takeCutoutDraws.
        if (pass.supportsFragmentDiscard()) {
            int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            CUTOUT_DRAWS.add((depthFunc == GL11.GL_EQUAL ? "GL_EQUAL" : depthFunc == GL11.GL_LEQUAL ? "GL_LEQUAL" : "0x"
                    + Integer.toHexString(depthFunc)) + (GL11.glGetBoolean(GL11.GL_COLOR_WRITEMASK) ? ", colour" : ", depth only"));
        }
        try {
            ChunkShaderInterface shader = activeProgram.getInterface();
            shader.setProjectionMatrix(projection);
            shader.setModelViewMatrix(modelView);
            drawCommands.run();
        } finally {
            end(pass);
        }
    }

    /** Stand-in hook: the cutout draws since the last call, each with its depth test and whether it wrote colour. */
    public static List<String> takeCutoutDraws() {
        List<String> draws = List.copyOf(CUTOUT_DRAWS);
        CUTOUT_DRAWS.clear();
        return draws;
    }

    /** Stand-in hook: the program each pass linked last. */
    public static Map<String, GlProgram<ChunkShaderInterface>> linkedPrograms() {
        return LINKED;
    }

    protected GlProgram<ChunkShaderInterface> compileProgram(ChunkShaderOptions options) {
        GlProgram<ChunkShaderInterface> program = programs.get(options);
        if (program == null) {
            program = createShader(SHADER_PATH, options);
            programs.put(options, program);
            // This stub-only record is keyed by the pass's toString, for example
            // "TerrainRenderPass[cutout]"; being static, it is shared by all renderers and
            // delete() leaves it as it is.
            LINKED.put(options.pass().toString(), program);
        }
        return program;
    }

    private GlProgram<ChunkShaderInterface> createShader(String path, ChunkShaderOptions options) {
        List<String> defines = new ArrayList<>();
        if (options.pass().supportsFragmentDiscard()) {
            defines.add("USE_FRAGMENT_DISCARD");
        }
        GlShader vertShader = ShaderLoader.loadShader(GL20.GL_VERTEX_SHADER, new ResourceLocation("sodium", path + ".vsh"), defines);
        try {
            GlShader fragShader = ShaderLoader.loadShader(GL20.GL_FRAGMENT_SHADER, new ResourceLocation("sodium", path + ".fsh"), defines);
            try {
                // Only the fragment output is bound before linking here; Sodium's renderer also
                // binds its chunk vertex attributes to fixed locations.
                return GlProgram.builder(new ResourceLocation("sodium", "chunk_shader"))
                        .attachShader(vertShader)
                        .attachShader(fragShader)
                        .bindFragmentData("fragColor", 0)
                        .link(context -> new ChunkShaderInterface(context, options));
            } finally {
                fragShader.delete();
            }
        } finally {
            vertShader.delete();
        }
    }

    protected void begin(TerrainRenderPass pass) {
        pass.startDrawing();
        ChunkShaderOptions options = new ChunkShaderOptions(pass);
        this.activeProgram = compileProgram(options);
        this.activeProgram.bind();
        this.activeProgram.getInterface().setupState();
    }

    protected void end(TerrainRenderPass pass) {
        this.activeProgram.unbind();
        this.activeProgram = null;
        pass.endDrawing();
    }

    @Override
    public void delete() {
        for (GlProgram<ChunkShaderInterface> program : programs.values()) {
            program.delete();
        }
        programs.clear();
    }
}
