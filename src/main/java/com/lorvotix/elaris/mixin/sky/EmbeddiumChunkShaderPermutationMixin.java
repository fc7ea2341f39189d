package com.lorvotix.elaris.mixin.sky;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.reflection.EmbeddiumWaterShaderCompileContext;
import com.lorvotix.elaris.client.reflection.WaterTerrainPass;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.gl.shader.GlShader;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Compiles each Embeddium terrain program as the Elaris permutation of its pass: the defines
 * select the uniforms EmbeddiumChunkShaderInterfaceMixin binds for that pass and the
 * ElarisShaderFeatures state, so each program holds exactly those. A program that fails to
 * compile, link or bind falls back: the pass's Elaris shader is disabled, which rebuilds the
 * terrain, and the plain program is built in its place as the fallback compile.
 */
@Mixin(value = ShaderChunkRenderer.class, remap = false)
public abstract class EmbeddiumChunkShaderPermutationMixin {
  /**
   * The defines of the Elaris program being compiled; null for the fallback program.
   */
  @Unique private static List<String> elaris$defines;

  @WrapMethod(method = "createShader")
  private GlProgram<ChunkShaderInterface> elaris$compilePermutation(
      String path, ChunkShaderOptions options, Operation<GlProgram<ChunkShaderInterface>> original) {
    boolean water = WaterTerrainPass.is(options.pass());
    if (!(water
        ? ElarisShaderFallbackState.waterShaderDisabled
        : ElarisShaderFallbackState.terrainShaderDisabled)) {
      elaris$defines = elaris$permutation(options.pass());
      try {
        return original.call(path, options);
      } catch (RuntimeException failure) {
        LogUtils.getLogger().warn("Elaris {} shader failed; the plain program takes its place",
            water ? "water" : "terrain", failure);
        ElarisShaderFallbackState.disable(water);
      } finally {
        elaris$defines = null;
      }
    }
    return EmbeddiumWaterShaderCompileContext.compileFallback(() -> original.call(path, options));
  }

  @WrapOperation(method = "createShader", at = @At(
      value = "INVOKE",
      target = "Lme/jellysquid/mods/sodium/client/gl/shader/ShaderLoader;loadShader(ILnet/minecraft/resources/ResourceLocation;Ljava/util/List;)Lme/jellysquid/mods/sodium/client/gl/shader/GlShader;"
  ))
  private GlShader elaris$addPermutationDefines(
      int type, ResourceLocation name, List<String> defines, Operation<GlShader> original) {
    if (elaris$defines == null) {
      return original.call(type, name, defines);
    }
    List<String> all = new ArrayList<>(defines);
    all.addAll(elaris$defines);
    return original.call(type, name, all);
  }

  /**
   * The permutation of the pass, decided as the interface constructor hook decides which uniforms
   * to bind: ELARIS (the quality uniforms, and the PBR and foliage ones outside water), then one of
   * ELARIS_WATER, ELARIS_SKY_INLINE or ELARIS_RECEIVER with its parts (ELARIS_SKY_ONLY,
   * ELARIS_ENTITY_SHADOWS, ELARIS_NEO_GPU, ELARIS_LOCAL), or none of them where it returns early.
   */
  @Unique
  private static List<String> elaris$permutation(TerrainRenderPass pass) {
    List<String> defines = new ArrayList<>(List.of("ELARIS"));
    boolean waterPass = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled)
        && WaterTerrainPass.is(pass);
    boolean receivers = ElarisShaderFeatures.receiverShadersEnabled();
    boolean gpu = ElarisShaderFeatures.neoGpuVanillaReceiverEnabled();
    boolean neoSky = ElarisShaderFeatures.neoSkyCelestiaEnabled()
        && !gpu
        && !ElarisShaderFeatures.localReceiverEnabled()
        && !waterPass;
    if (BlockLightingManager.enabled() && !ElarisShaderFeatures.neoSkyCelestiaEnabled() && !waterPass
        || !receivers && !waterPass && !neoSky
        || receivers && gpu && pass.supportsFragmentDiscard()
            && !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoGpuVanillaCutoutEnabled)) {
      return defines;
    }
    if (waterPass) {
      defines.add("ELARIS_WATER");
      return defines;
    }
    if (neoSky && !pass.isReverseOrder()) {
      defines.add("ELARIS_SKY_INLINE");
      return defines;
    }
    defines.add("ELARIS_RECEIVER");
    if (neoSky) {
      defines.add("ELARIS_SKY_ONLY");
    }
    if (ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEntityShadowsEnabled)) {
      defines.add("ELARIS_ENTITY_SHADOWS");
    }
    if (gpu) {
      defines.add("ELARIS_NEO_GPU");
    }
    if (ElarisShaderFeatures.localReceiverEnabled()) {
      defines.add("ELARIS_LOCAL");
    }
    return defines;
  }
}
