package net.minecraft.client.main;

import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Part of the stand-in client (Main), standing in for no host type: the report's lines on the
 * terrain and entity programs Elaris binds (the uniforms its mixins looked up and did not find),
 * the shader fallbacks and the PBR material maps.
 */
public final class ShaderReport {
    /** The entity programs' uniforms the mixins look up by raw location (local lights, vanilla volume, block light test). */
    private static final List<String> RAW = List.of("ElarisLocalShadowEnabled", "ElarisLocalReplaceBlockLight",
            "ElarisLocalSoftShadows", "ElarisLocalShadowMode", "ElarisLocalSpreadOcclusion", "ElarisLocalLightCount",
            "ElarisLocalShadowAtlas", "ElarisLocalLightGrid", "ElarisLocalLights", "ElarisLocalAtlasRect",
            "ElarisLocalBakedHardEnabled", "ElarisLocalBakedHardPX", "ElarisLocalBakedHardNX", "ElarisLocalBakedHardPY",
            "ElarisLocalBakedHardNY", "ElarisLocalBakedHardPZ", "ElarisLocalBakedHardNZ", "ElarisLocalBakedHardMin",
            "ElarisLocalBakedHardSize", "ElarisNeoGpuVanillaEnabled", "ElarisNeoGpuVanillaVolume",
            "ElarisNeoGpuFastShadowsEnabled", "ElarisNeoGpuFastLightPX", "ElarisNeoGpuFastLightNX", "ElarisNeoGpuFastLightPY",
            "ElarisNeoGpuFastLightNY", "ElarisNeoGpuFastLightPZ", "ElarisNeoGpuFastLightNZ", "ElarisNeoGpuVanillaFineScale",
            "ElarisNeoGpuVanillaMin", "ElarisNeoGpuVanillaSize", "ElarisBlockLightCount", "ElarisBlockLights",
            "ElarisSkyCaptureEnabled", "ElarisGeometryCapture");

    private ShaderReport() {
    }

    static void report() throws ReflectiveOperationException {
        // A program that lacks a required uniform throws in the interface constructor and is replaced by
        // the fallback; the names left are those the mixin looks up in every program and binds where present.
        for (Map.Entry<String, GlProgram<ChunkShaderInterface>> linked : ShaderChunkRenderer.linkedPrograms().entrySet()) {
            List<String> missing = linked.getValue().missingUniforms();
            System.out.println("[client] terrain program " + linked.getKey() + ": " + active(linked.getValue().handle())
                    + " active uniforms; the mixins' required uniforms all found, their optional ones not in this permutation: "
                    + (missing.isEmpty() ? "none" : missing));
        }
        System.out.println("[client] shader fallbacks: terrain " + ElarisShaderFallbackState.terrainShaderDisabled + ", water "
                + ElarisShaderFallbackState.waterShaderDisabled);
        for (ShaderInstance shader : GameRenderer.entityShaders()) {
            List<String> missing = missing(shader);
            System.out.println("[client] entity program " + shader.getName() + ": " + active(shader.m_108943_())
                    + " active uniforms; looked up by the mixins and not found: " + (missing.isEmpty() ? "none" : missing));
        }
        int normal = PbrMaterialResources.normalTexture();
        System.out.println("[client] PBR materials: mode " + ElarisConfig.CLIENT.pbrMode.get() + ", maps "
                + (PbrMaterialResources.ready() ? "normal " + size(normal) + " (texel at the stone's middle " + texel(normal) + "), specular "
                + size(PbrMaterialResources.specularTexture()) + " (" + texel(PbrMaterialResources.specularTexture()) + ")" : "not built") + "; animated sprites' frames followed: "
                + WaterReport.field(null, PbrMaterialResources.class, "currentFrames"));
    }

    /**
     * Stand-in hook: the entity program's uniforms and samplers the mixins looked up (through the
     * shader or by location) that it does not have.
     */
    public static List<String> missing(ShaderInstance shader) {
        List<String> missing = new ArrayList<>(shader.missing());
        RAW.stream().filter(name -> GL20.glGetUniformLocation(shader.m_108943_(), name) < 0
                && GL20.glGetUniformLocation(shader.m_108943_(), name + "[0]") < 0).forEach(missing::add);
        return missing;
    }

    private static int active(int program) {
        return GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
    }

    /** The RGBA texel of level 0 at the middle of the stone sprite (the atlas's first 16x16). */
    private static String texel(int texture) {
        float[] values = WaterReport.texture(GL11.GL_TEXTURE_2D, texture);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int at = (height / 2 * width + width / 16) * 4;
        return String.format("%.0f, %.0f, %.0f, %.0f", values[at] * 255, values[at + 1] * 255, values[at + 2] * 255, values[at + 3] * 255);
    }

    private static String size(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        String size = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) + "x"
                + GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return size;
    }
}
