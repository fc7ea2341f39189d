/*
 * Adds custom uniforms to every chunk shader program and fills them in each time the program's
 * state is set up. The constructor hook picks a permutation from the pass, the fallback flags and
 * the feature toggles at compile time. It binds only the uniform handles that permutation's shader
 * declares, and every handle left null tells the later hooks to skip that upload. The three
 * setupState hooks read frame state from the celestial, shadow, NeoGpu, local light, foliage,
 * water and reflection systems, bind those textures to fixed units and write the values; each path
 * that binds textures ends with unit 0 active again. The matrix hooks keep inverse projection and
 * view uniforms current for water programs.
 */
package com.lorvotix.elaris.mixin.sky;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.client.atmosphere.ElarisSkyRenderer;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.foliage.FoliageUniformState;
import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.lighting.ColoredLighting;
import com.lorvotix.elaris.client.material.PbrMaterialResources;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.pipeline.ScreenDepthPyramid;
import com.lorvotix.elaris.client.pipeline.ScreenSpaceEffects;
import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.reflection.EmbeddiumWaterShaderCompileContext;
import com.lorvotix.elaris.client.reflection.ScreenSpaceReflectionSystem;
import com.lorvotix.elaris.client.reflection.SsrConsumer;
import com.lorvotix.elaris.client.reflection.SsrSettings;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.reflection.WaterTerrainPass;
import com.lorvotix.elaris.client.reflection.WaterTextureResources;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.GpuShadowFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaLighting;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuCutoutPrepass;
import com.lorvotix.elaris.client.shadow.gpu.GpuFrameState;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.IntFunction;

import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniform;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat3v;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat4v;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformInt;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformMatrix4f;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ShaderBindingContext;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false keeps the mixin processor from remapping the target names, so the injections refer
 * to the chunk shader interface's own method names: setupState, setProjectionMatrix,
 * setModelViewMatrix and the constructor.
 */
@Mixin(value = ChunkShaderInterface.class, remap = false)
public abstract class EmbeddiumChunkShaderInterfaceMixin {
  /**
   * Depth-pyramid sampler and its mip level count. Both are looked up leniently in every
   * non-fallback program, but only the water setup writes them, and only when both were found.
   */
  @Unique private GlUniformInt elaris$ssrDepthPyramid;
  @Unique private GlUniformInt elaris$ssrDepthLevels;

  /**
   * Sun and ambient terms looked up leniently in every non-fallback program. setupPbrMaterials
   * writes all five only when elaris$qualitySunDirection was found and f_91073_ is non-null.
   */
  @Unique private GlUniformFloat3v elaris$qualitySunDirection;
  @Unique private GlUniformFloat3v elaris$qualitySunColor;
  @Unique private GlUniformFloat3v elaris$qualitySkyColor;
  @Unique private GlUniformFloat3v elaris$qualityGroundColor;
  @Unique private GlUniformFloat3v elaris$qualityParameters;

  /**
   * PBR material uniforms, looked up only outside water passes. elaris$pbrSettings being non-null
   * is the one check that gates the whole PBR upload.
   */
  @Unique private GlUniformInt elaris$pbrNormal;
  @Unique private GlUniformInt elaris$pbrSpecular;
  @Unique private GlUniformFloat4v elaris$pbrSettings;
  @Unique private GlUniformFloat3v elaris$pbrLightDirection;
  @Unique private GlUniformFloat3v elaris$pbrDirectColor;
  @Unique private GlUniformFloat3v elaris$pbrSkyColor;
  @Unique private GlUniformFloat3v elaris$pbrGroundColor;
  /**
   * Scratch array for u_ElarisPbrSettings, refilled on each setupState. It holds the normal
   * strength, the value read into rain, an on/off flag and the direct light strength.
   */
  @Unique private final float[] elaris$pbrValues = new float[4];

  /**
   * Receiver samplers and toggles, bound only on the receiver path after the water and inline
   * branches have returned. A non-null elaris$enabled is what lets setupShadowState get past its
   * early exit.
   */
  @Unique private GlUniformInt elaris$blockOnlySampler;
  @Unique private GlUniformInt elaris$celestialLutSampler;
  @Unique private GlUniformInt elaris$nearShadowSampler;
  @Unique private GlUniformInt elaris$farShadowSampler;
  @Unique private GlUniformInt elaris$entityShadowSampler;
  @Unique private GlUniformInt elaris$enabled;
  @Unique private GlUniformInt elaris$entityShadowEnabled;
  @Unique private GlUniformInt elaris$skyLightEnabled;
  @Unique private GlUniformInt elaris$filterSamples;
  @Unique private GlUniformInt elaris$shadowPass;
  /**
   * Inline sky handles, bound only for the non-reverse-order neoSky permutation. They look up the
   * same shader names as the receiver fields but are separate handles, and a non-null
   * elaris$neoSkyInlineActive sends setupShadowState to the inline setup.
   */
  @Unique private GlUniformInt elaris$neoSkyInlineActive;
  @Unique private GlUniformInt elaris$neoSkyInlineLutSampler;
  @Unique private GlUniformInt elaris$neoSkyInlineNearSampler;
  @Unique private GlUniformInt elaris$neoSkyInlineFarSampler;
  @Unique private GlUniformInt elaris$neoSkyInlineEntitySampler;
  @Unique private GlUniformInt elaris$neoSkyInlineEnabled;
  @Unique private GlUniformInt elaris$neoSkyInlineLightEnabled;
  @Unique private GlUniformInt elaris$neoSkyInlineEntityEnabled;
  @Unique private GlUniformInt elaris$neoSkyInlineFilterSamples;
  @Unique private GlUniformFloat4v elaris$neoSkyInlineCascadeData;
  @Unique private GlUniformFloat4v elaris$neoSkyInlineBiasData;
  @Unique private GlUniformFloat4v elaris$neoSkyInlineEntityData;
  @Unique private GlUniformMatrix4f elaris$neoSkyInlineNearWorldMatrix;
  @Unique private GlUniformMatrix4f elaris$neoSkyInlineFarWorldMatrix;
  @Unique private GlUniformMatrix4f elaris$neoSkyInlineEntityWorldMatrix;

  /**
   * Lighting terms that are bound only in the block-only permutation and stay null in the sky-only
   * one, so the setup checks them before writing.
   */
  @Unique private GlUniformFloat elaris$directStrength;
  @Unique private GlUniformFloat elaris$ambientStrength;
  @Unique private GlUniformFloat elaris$vanillaBlockLightInSunShadows;
  @Unique private GlUniformFloat3v elaris$lightDirection;
  @Unique private GlUniformFloat3v elaris$directColor;
  @Unique private GlUniformFloat3v elaris$skyAmbientColor;
  @Unique private GlUniformFloat3v elaris$groundAmbientColor;
  @Unique private GlUniformFloat4v elaris$cascadeData;
  @Unique private GlUniformFloat4v elaris$biasData;
  @Unique private GlUniformFloat4v elaris$entityShadowData;
  @Unique private GlUniformMatrix4f elaris$nearMatrix;
  @Unique private GlUniformMatrix4f elaris$farMatrix;
  @Unique private GlUniformMatrix4f elaris$entityMatrix;
  /**
   * Scratch arrays shared by the receiver and inline setups. Each setup refills all four slots
   * before it uploads, so values from one path are never passed on by the other.
   */
  @Unique private final float[] elaris$cascadeValues = new float[4];
  @Unique private final float[] elaris$biasValues = new float[4];
  @Unique private final float[] elaris$neoSkyInlineEntityValues = new float[4];
  /**
   * Fixed at construction. These decide whether unit 2 feeds elaris$celestialLutSampler or
   * elaris$blockOnlySampler, and they record the reverse-order neoSky case.
   */
  @Unique private boolean elaris$skyOnlyPermutation;
  @Unique private boolean elaris$neoSkyForwardPermutation;

  /**
   * Local receiver uniforms, bound only when the local receiver feature is on. A non-null
   * elaris$localEnabled lets setupShadowState reach its local section, and a non-null
   * elaris$localAtlasSampler moves the PBR texture units away from 6 and 7.
   */
  @Unique private GlUniformInt elaris$localAtlasSampler;
  @Unique private GlUniformInt elaris$localGridSampler;
  @Unique private GlUniformInt elaris$localEnabled;
  @Unique private GlUniformInt elaris$localReplaceBlockLight;
  @Unique private GlUniformInt elaris$localSoft;
  @Unique private GlUniformInt elaris$localMode;
  @Unique private GlUniformInt elaris$localCount;
  @Unique private GlUniformFloat elaris$localSpreadOcclusion;
  @Unique private GlUniformInt elaris$localBakedHardEnabled;
  /**
   * Six baked-hard face samplers in PX, NX, PY, NY, PZ, NZ order. The array index is the same face
   * index passed to ElarisGpuShadows.bakedHardTexture.
   */
  @Unique private final GlUniformInt[] elaris$localBakedHardSamplers = new GlUniformInt[6];
  @Unique private GlUniformFloat3v elaris$localBakedHardMin;
  @Unique private GlUniformFloat3v elaris$localBakedHardSize;
  /**
   * Program whose array uniform locations were last looked up. The initial -1 matches no real
   * program, so the first local upload always looks them up; a stored location of -1 means that
   * program lacks the array.
   */
  @Unique private int elaris$localProgram = -1;
  @Unique private int elaris$localLightsLocation = -1;
  @Unique private int elaris$localRectsLocation = -1;
  /**
   * Version of the local light data last sent to elaris$localProgram. Long.MIN_VALUE marks nothing
   * sent, so the first comparison with local.version() triggers an upload unless that version is
   * itself Long.MIN_VALUE.
   */
  @Unique private long elaris$localUploadedVersion = Long.MIN_VALUE;

  /**
   * NeoGpu vanilla receiver uniforms, bound only when that receiver feature is on. A non-null
   * elaris$neoGpuSampler moves the baked-hard faces to units 16 to 21, and, with the local
   * receiver also bound, moves the PBR units to 22 and 23.
   */
  @Unique private GlUniformInt elaris$neoGpuSampler;
  @Unique private GlUniformInt elaris$neoGpuEnabled;
  @Unique private GlUniformInt elaris$neoGpuFineScale;
  @Unique private GlUniformInt elaris$neoGpuDepthPrepass;
  @Unique private GlUniformInt elaris$neoGpuFastEnabled;
  /**
   * Fast light face samplers in PX to NZ order; the setup points them at units 10 to 15.
   */
  @Unique private final GlUniformInt[] elaris$neoGpuFastSamplers = new GlUniformInt[6];
  @Unique private GlUniformFloat3v elaris$neoGpuMin;
  @Unique private GlUniformFloat3v elaris$neoGpuSize;
  /**
   * Plant wave and foliage uniforms, looked up leniently outside water passes. Finding either
   * elaris$plantWaveEnabled or elaris$foliageBacklightData turns on the plant wave setup for this
   * program.
   */
  @Unique private GlUniformInt elaris$plantWaveEnabled;
  @Unique private GlUniformFloat elaris$plantWaveTime;
  @Unique private GlUniformFloat3v elaris$plantWaveCamera;
  @Unique private GlUniformFloat4v elaris$plantWaveSettings0;
  @Unique private GlUniformFloat4v elaris$plantWaveSettings1;
  @Unique private final float[] elaris$plantWaveSettings0Values = new float[4];
  @Unique private final float[] elaris$plantWaveSettings1Values = new float[4];
  @Unique private GlUniformFloat4v elaris$foliageBacklightData;
  @Unique private GlUniformFloat3v elaris$foliageSunDir;
  @Unique private GlUniformFloat3v elaris$foliageSunColor;
  @Unique private final float[] elaris$foliageBacklightDataValues = new float[4];
  @Unique private final float[] elaris$foliageSunDirValues = new float[3];
  @Unique private final float[] elaris$foliageSunColorValues = new float[3];
  /**
   * Water-pass uniforms, bound only in the water branch of the constructor. A non-null
   * elaris$waterFrame marks a water program and triggers the water setup on each setupState.
   */
  @Unique private GlUniformInt elaris$waterSceneColor;
  @Unique private GlUniformInt elaris$waterSceneDepth;
  @Unique private GlUniformInt elaris$waterResolvedColor;
  @Unique private GlUniformInt elaris$waterResolvedDepth;
  @Unique private GlUniformInt elaris$waterDepthAware;
  @Unique private GlUniformInt elaris$waterRenderMode;
  @Unique private GlUniformInt elaris$waterMicroNormal;
  @Unique private GlUniformInt elaris$waterMicroReady;
  @Unique private GlUniformInt elaris$ssrHitTexture;
  @Unique private GlUniformInt elaris$waterNearShadowSampler;
  @Unique private GlUniformInt elaris$waterFarShadowSampler;
  @Unique private GlUniformInt elaris$waterSkyShadowEnabled;
  @Unique private GlUniformInt elaris$waterSkyCache;
  @Unique private GlUniformInt elaris$waterHasSkyCache;
  @Unique private GlUniformInt elaris$waterFilterSamples;
  @Unique private GlUniformFloat4v elaris$waterFrame;
  @Unique private GlUniformFloat4v elaris$waterWave;
  @Unique private GlUniformFloat4v elaris$waterOptics;
  @Unique private GlUniformFloat4v elaris$waterSurface;
  @Unique private GlUniformFloat4v elaris$waterCascadeData;
  @Unique private GlUniformFloat4v elaris$waterBiasData;
  @Unique private GlUniformMatrix4f elaris$waterNearMatrix;
  @Unique private GlUniformMatrix4f elaris$waterFarMatrix;
  @Unique private GlUniformMatrix4f elaris$waterInverseProjection;
  @Unique private GlUniformMatrix4f elaris$waterInverseView;
  /**
   * Reusable matrices that hold the inverted projection and model-view before upload, so the
   * matrix hooks allocate nothing per call.
   */
  @Unique private final Matrix4f elaris$waterInverseProjectionValue = new Matrix4f();
  @Unique private final Matrix4f elaris$waterInverseViewValue = new Matrix4f();
  @Unique private GlUniformFloat3v elaris$foliageCamera;
  @Unique private GlUniformFloat3v elaris$waterCameraPos;
  @Unique private GlUniformFloat3v elaris$waterLightDir;
  @Unique private GlUniformFloat3v elaris$waterLightColor;
  /**
   * SSR toggle plus two packed vectors: trace holds coarse steps, refinement steps, max distance
   * and thickness; resolve holds strength and edge fade, with zeros in its last two slots.
   */
  @Unique private GlUniformInt elaris$ssrEnabled;
  @Unique private GlUniformFloat4v elaris$ssrTrace;
  @Unique private GlUniformFloat4v elaris$ssrResolve;
  @Unique private final float[] elaris$waterFrameValues = new float[4];
  @Unique private final float[] elaris$waterWaveValues = new float[4];
  @Unique private final float[] elaris$waterOpticsValues = new float[4];
  @Unique private final float[] elaris$waterSurfaceValues = new float[4];
  @Unique private final float[] elaris$waterCascadeValues = new float[4];
  @Unique private final float[] elaris$waterBiasValues = new float[4];
  @Unique private final float[] elaris$ssrTraceValues = new float[4];
  @Unique private final float[] elaris$ssrResolveValues = new float[4];

  @Unique private GlUniformFloat4v elaris$waterCaustics;
  /**
   * Caustics vector: an enabled flag, the intensity scaled by sun height, a shoreline fade flag
   * and the fade distance, floored at 0.05.
   */
  @Unique private final float[] elaris$waterCausticsValues = new float[4];

  /**
   * Cache of GL_MAX_TEXTURE_IMAGE_UNITS shared by all instances; -1 means it has not been queried
   * yet.
   */
  @Unique private static int elaris$maxFragmentTextureUnits = -1;

  /**
   * require = 0 lets this injection match no target without failing. After state setup it hands
   * the current program to BlockLightingManager, unless block lighting is off or the terrain
   * shader was disabled.
   */
  @Inject(method = "setupState", at = @At("TAIL"), require = 0)
  private void elaris$uploadBlockLightTest(CallbackInfo ci) {
    if (!BlockLightingManager.enabled() || ElarisShaderFallbackState.terrainShaderDisabled) {
      return;
    }
    // The program is read from GL rather than from this object, so the manager gets whatever
    // program is bound when the hook runs.
    int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    BlockLightingManager.bind(program, false);
    // Leaves unit 0 active after the manager's binds, as the other hooks do.
    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  /**
   * Runs once per compiled program. The fallback flags, the pass and the feature toggles at this
   * moment decide which uniforms are looked up, and any uniform not bound here stays null for the
   * life of the program. Toggling a feature later therefore changes which values are written, not
   * which uniforms this program has.
   */
  @Inject(method = "<init>", at = @At("TAIL"))
  private void elaris$bindShadowUniforms(
      ShaderBindingContext context, ChunkShaderOptions options, CallbackInfo ci) {
    // Fallback compiles and passes whose shader was disabled get no custom uniforms.
    if (EmbeddiumWaterShaderCompileContext.isFallback()
        || (WaterTerrainPass.is(options.pass())
            ? ElarisShaderFallbackState.waterShaderDisabled
            : ElarisShaderFallbackState.terrainShaderDisabled)) {
      return;
    }
    // A pass counts as water only while the water feature is on; with it off, a water pass goes
    // through the terrain lookups below, PBR and foliage included.
    boolean waterEnabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterEnabled);
    boolean waterPass = waterEnabled && WaterTerrainPass.is(options.pass());
    // These are looked up with the lenient helper in every permutation, so a program that lacks a
    // name just keeps a null field.
    elaris$ssrDepthPyramid = elaris$safeBindUniform(
        context, "u_ElarisSsrDepthPyramid", GlUniformInt::new);
    elaris$waterSkyCache = elaris$safeBindUniform(
        context, "u_ElarisWaterSkyCache", GlUniformInt::new);
    elaris$waterHasSkyCache = elaris$safeBindUniform(
        context, "u_ElarisWaterHasSkyCache", GlUniformInt::new);
    elaris$ssrDepthLevels = elaris$safeBindUniform(
        context, "u_ElarisSsrDepthLevels", GlUniformInt::new);
    elaris$qualitySunDirection =
        elaris$safeBindUniform(context, "u_QualitySunDirection", GlUniformFloat3v::new);
    elaris$qualitySunColor =
        elaris$safeBindUniform(context, "u_QualitySunColor", GlUniformFloat3v::new);
    elaris$qualitySkyColor =
        elaris$safeBindUniform(context, "u_QualitySkyColor", GlUniformFloat3v::new);
    elaris$qualityGroundColor =
        elaris$safeBindUniform(context, "u_QualityGroundColor", GlUniformFloat3v::new);
    elaris$qualityParameters =
        elaris$safeBindUniform(context, "u_QualityParameters", GlUniformFloat3v::new);
    // PBR and foliage names are skipped for water passes, so those fields stay null there. That
    // null is what skips the PBR upload and the plant wave setup for water programs.
    if (!waterPass) {
      elaris$pbrNormal =
          elaris$safeBindUniform(context, "u_ElarisPbrNormal", GlUniformInt::new);
      elaris$pbrSpecular =
          elaris$safeBindUniform(context, "u_ElarisPbrSpecular", GlUniformInt::new);
      elaris$pbrSettings =
          elaris$safeBindUniform(context, "u_ElarisPbrSettings", GlUniformFloat4v::new);
      elaris$pbrLightDirection =
          elaris$safeBindUniform(context, "u_ElarisPbrLightDirection", GlUniformFloat3v::new);
      elaris$pbrDirectColor =
          elaris$safeBindUniform(context, "u_ElarisPbrDirectColor", GlUniformFloat3v::new);
      elaris$pbrSkyColor =
          elaris$safeBindUniform(context, "u_ElarisPbrSkyColor", GlUniformFloat3v::new);
      elaris$pbrGroundColor =
          elaris$safeBindUniform(context, "u_ElarisPbrGroundColor", GlUniformFloat3v::new);
      elaris$foliageCamera =
          elaris$safeBindUniform(context, "u_ElarisFoliageCamera", GlUniformFloat3v::new);
      elaris$plantWaveEnabled =
          elaris$safeBindUniform(context, "u_ElarisPlantWaveEnabled", GlUniformInt::new);
      elaris$plantWaveTime =
          elaris$safeBindUniform(context, "u_ElarisPlantWaveTime", GlUniformFloat::new);
      elaris$plantWaveCamera =
          elaris$safeBindUniform(context, "u_ElarisPlantWaveCamera", GlUniformFloat3v::new);
      elaris$plantWaveSettings0 =
          elaris$safeBindUniform(context, "u_ElarisPlantWaveSettings0", GlUniformFloat4v::new);
      elaris$plantWaveSettings1 =
          elaris$safeBindUniform(context, "u_ElarisPlantWaveSettings1", GlUniformFloat4v::new);
      elaris$foliageBacklightData =
          elaris$safeBindUniform(context, "u_ElarisFoliageBacklightData", GlUniformFloat4v::new);
      elaris$foliageSunDir =
          elaris$safeBindUniform(context, "u_ElarisFoliageSunDir", GlUniformFloat3v::new);
      elaris$foliageSunColor =
          elaris$safeBindUniform(context, "u_ElarisFoliageSunColor", GlUniformFloat3v::new);
    }
    // With the block lighting manager on and the celestial sky feature off, terrain programs stop
    // here with only the quality, PBR and foliage uniforms; water passes go on.
    if (BlockLightingManager.enabled()
        && !ElarisShaderFeatures.neoSkyCelestiaEnabled()
        && !waterPass) {
      return;
    }

    boolean receiverShaders = ElarisShaderFeatures.receiverShadersEnabled();
    // neoSky needs the celestial sky feature on, both the NeoGpu vanilla and local receivers off,
    // and a non-water pass. Example: celestial on with the local receiver on gives false, so the
    // program can only reach the receiver path, and only if receiver shaders are on.
    boolean neoSky = ElarisShaderFeatures.neoSkyCelestiaEnabled()
        && !ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()
        && !ElarisShaderFeatures.localReceiverEnabled()
        && !waterPass;
    // Reverse-order passes take the forward permutation, which reuses the receiver uniforms
    // further down; every other neoSky pass takes the inline permutation with its own handles.
    boolean neoSkyForward = neoSky && options.pass().isReverseOrder();
    boolean neoSkyInline = neoSky && !neoSkyForward;
    elaris$neoSkyForwardPermutation = neoSkyForward;
    // Nothing more applies when receiver shaders, water and neoSky are all off.
    if (!receiverShaders && !waterPass && !neoSky) {
      return;
    }
    // Cutout passes only get the NeoGPU receiver when the cutout option is enabled.
    if (receiverShaders && ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()
        && options.pass().supportsFragmentDiscard()
        && !ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.neoGpuVanillaCutoutEnabled)) {
      return;
    }
    // Water names are bound with context.bindUniform directly, so any missing one throws out of
    // the constructor; only u_ElarisWaterCaustics is optional. The branch returns, so water
    // programs never get receiver, NeoGpu or local handles, and setupShadowState stops right after
    // the water setup.
    if (waterPass) {
      elaris$waterSceneColor =
          context.bindUniform("u_ElarisWaterSceneColor", GlUniformInt::new);
      elaris$waterSceneDepth =
          context.bindUniform("u_ElarisWaterSceneDepth", GlUniformInt::new);
      elaris$waterResolvedColor =
          context.bindUniform("u_ElarisWaterResolvedColor", GlUniformInt::new);
      elaris$waterResolvedDepth = context.bindUniform(
          "u_ElarisWaterResolvedDepth", GlUniformInt::new);
      elaris$waterMicroNormal =
          context.bindUniform("u_ElarisWaterMicroNormal", GlUniformInt::new);
      elaris$waterMicroReady =
          context.bindUniform("u_ElarisWaterMicroReady", GlUniformInt::new);
      elaris$ssrHitTexture =
          context.bindUniform("u_ElarisSsrHitTexture", GlUniformInt::new);
      elaris$waterDepthAware =
          context.bindUniform("u_ElarisWaterDepthAware", GlUniformInt::new);
      elaris$waterRenderMode =
          context.bindUniform("u_ElarisWaterRenderMode", GlUniformInt::new);
      elaris$waterFrame =
          context.bindUniform("u_ElarisWaterFrame", GlUniformFloat4v::new);
      elaris$waterWave =
          context.bindUniform("u_ElarisWaterWave", GlUniformFloat4v::new);
      elaris$waterOptics =
          context.bindUniform("u_ElarisWaterOptics", GlUniformFloat4v::new);
      elaris$waterSurface =
          context.bindUniform("u_ElarisWaterSurface", GlUniformFloat4v::new);
      elaris$waterCameraPos =
          context.bindUniform("u_ElarisWaterCameraPos", GlUniformFloat3v::new);
      elaris$waterLightDir =
          context.bindUniform("u_ElarisWaterLightDir", GlUniformFloat3v::new);
      elaris$waterLightColor =
          context.bindUniform("u_ElarisWaterLightColor", GlUniformFloat3v::new);
      elaris$waterNearShadowSampler =
          context.bindUniform("u_ElarisWaterShadowMap0", GlUniformInt::new);
      elaris$waterFarShadowSampler =
          context.bindUniform("u_ElarisWaterShadowMap1", GlUniformInt::new);
      elaris$waterSkyShadowEnabled =
          context.bindUniform("u_ElarisWaterSkyShadowEnabled", GlUniformInt::new);
      elaris$waterFilterSamples =
          context.bindUniform("u_ElarisWaterFilterSamples", GlUniformInt::new);
      elaris$waterCascadeData =
          context.bindUniform("u_ElarisWaterCascadeData", GlUniformFloat4v::new);
      elaris$waterBiasData =
          context.bindUniform("u_ElarisWaterBiasData", GlUniformFloat4v::new);
      elaris$waterNearMatrix =
          context.bindUniform("u_ElarisWaterLightFromView0", GlUniformMatrix4f::new);
      elaris$waterFarMatrix =
          context.bindUniform("u_ElarisWaterLightFromView1", GlUniformMatrix4f::new);
      elaris$waterInverseProjection =
          context.bindUniform("u_ElarisWaterInverseProjection", GlUniformMatrix4f::new);
      elaris$waterInverseView =
          context.bindUniform("u_ElarisWaterInverseView", GlUniformMatrix4f::new);
      elaris$ssrEnabled =
          context.bindUniform("u_ElarisSsrEnabled", GlUniformInt::new);
      elaris$ssrTrace =
          context.bindUniform("u_ElarisSsrTrace", GlUniformFloat4v::new);
      elaris$ssrResolve =
          context.bindUniform("u_ElarisSsrResolve", GlUniformFloat4v::new);
      elaris$waterCaustics =
          elaris$safeBindUniform(context, "u_ElarisWaterCaustics", GlUniformFloat4v::new);
      return;
    }
    // The inline set is bound and the constructor returns, leaving elaris$enabled null;
    // setupShadowState then runs only elaris$setupNeoSkyInlineState for this program.
    if (neoSkyInline) {
      elaris$neoSkyInlineActive =
          context.bindUniform("u_ElarisNeoSkyInlineActive", GlUniformInt::new);
      elaris$neoSkyInlineLutSampler =
          context.bindUniform("u_ElarisCelestialLut", GlUniformInt::new);
      elaris$neoSkyInlineNearSampler =
          context.bindUniform("u_ElarisShadowMap0", GlUniformInt::new);
      elaris$neoSkyInlineFarSampler =
          context.bindUniform("u_ElarisShadowMap1", GlUniformInt::new);
      elaris$neoSkyInlineEntitySampler =
          context.bindUniform("u_ElarisEntityShadowMap", GlUniformInt::new);
      elaris$neoSkyInlineEnabled =
          context.bindUniform("u_ElarisSkyShadowEnabled", GlUniformInt::new);
      elaris$neoSkyInlineLightEnabled =
          context.bindUniform("u_ElarisSkyLightEnabled", GlUniformInt::new);
      elaris$neoSkyInlineEntityEnabled =
          context.bindUniform("u_ElarisEntityShadowEnabled", GlUniformInt::new);
      elaris$neoSkyInlineFilterSamples =
          context.bindUniform("u_ElarisFilterSamples", GlUniformInt::new);
      elaris$neoSkyInlineCascadeData =
          context.bindUniform("u_ElarisCascadeData", GlUniformFloat4v::new);
      elaris$neoSkyInlineBiasData =
          context.bindUniform("u_ElarisBiasData", GlUniformFloat4v::new);
      elaris$neoSkyInlineEntityData =
          context.bindUniform("u_ElarisEntityShadowData", GlUniformFloat4v::new);
      elaris$neoSkyInlineNearWorldMatrix =
          context.bindUniform("u_ElarisLightFromWorldRelative0", GlUniformMatrix4f::new);
      elaris$neoSkyInlineFarWorldMatrix =
          context.bindUniform("u_ElarisLightFromWorldRelative1", GlUniformMatrix4f::new);
      elaris$neoSkyInlineEntityWorldMatrix =
          context.bindUniform("u_ElarisEntityLightFromWorldRelative", GlUniformMatrix4f::new);
      return;
    }
    // With the inline case ruled out, the receiver uniforms are needed only when receiver shaders
    // are on or this is the forward permutation.
    if (!receiverShaders && !neoSkyForward) {
      return;
    }
    // The sky-only permutation samples the celestial LUT instead of the block-only light texture.
    elaris$skyOnlyPermutation = neoSkyForward
        || (ElarisShaderFeatures.skyReceiverEnabled()
            && !ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()
            && !ElarisShaderFeatures.localReceiverEnabled());
    // Example: the forward permutation always gives sky-only. With receiver shaders, the sky
    // receiver on and both the NeoGpu and local receivers off also gives sky-only, while turning
    // the local receiver on selects the block-only sampler instead.
    if (elaris$skyOnlyPermutation) {
      elaris$celestialLutSampler =
          context.bindUniform("u_ElarisCelestialLut", GlUniformInt::new);
    } else {
      elaris$blockOnlySampler =
          context.bindUniform("u_ElarisBlockOnlyLightTex", GlUniformInt::new);
    }
    elaris$nearShadowSampler =
        context.bindUniform("u_ElarisShadowMap0", GlUniformInt::new);
    elaris$farShadowSampler =
        context.bindUniform("u_ElarisShadowMap1", GlUniformInt::new);
    // Entity shadow uniforms are only bound when entity shadows are enabled.
    boolean entityShadowPermutation = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEntityShadowsEnabled);
    // Entity handles left null here make the setup skip the entity sampler, toggle, data and
    // matrix for this program, even if entity shadows are turned on later.
    if (entityShadowPermutation) {
      elaris$entityShadowSampler =
          context.bindUniform("u_ElarisEntityShadowMap", GlUniformInt::new);
      elaris$entityShadowEnabled =
          context.bindUniform("u_ElarisEntityShadowEnabled", GlUniformInt::new);
    }
    // These four are bound in every receiver permutation, so setupShadowState writes them without
    // null checks.
    elaris$enabled = context.bindUniform("u_ElarisSkyShadowEnabled", GlUniformInt::new);
    elaris$skyLightEnabled = context.bindUniform("u_ElarisSkyLightEnabled", GlUniformInt::new);
    elaris$filterSamples = context.bindUniform("u_ElarisFilterSamples", GlUniformInt::new);
    elaris$shadowPass = context.bindUniform("u_ElarisShadowPass", GlUniformInt::new);
    // Direction, colors and strengths are looked up only for the block-only permutation.
    if (!elaris$skyOnlyPermutation) {
      elaris$lightDirection =
          context.bindUniform("u_ElarisLightDirection", GlUniformFloat3v::new);
      elaris$directStrength = context.bindUniform("u_ElarisDirectStrength", GlUniformFloat::new);
      elaris$ambientStrength = context.bindUniform("u_ElarisAmbientStrength", GlUniformFloat::new);
      elaris$vanillaBlockLightInSunShadows =
          context.bindUniform("u_ElarisVanillaBlockLightInSunShadows", GlUniformFloat::new);
      elaris$directColor = context.bindUniform("u_ElarisDirectColor", GlUniformFloat3v::new);
      elaris$skyAmbientColor =
          context.bindUniform("u_ElarisSkyAmbientColor", GlUniformFloat3v::new);
      elaris$groundAmbientColor =
          context.bindUniform("u_ElarisGroundAmbientColor", GlUniformFloat3v::new);
    }
    // Cascade, bias and the two light-from-view matrices are shared by both permutations; the
    // inline set uses world-relative matrices instead.
    elaris$cascadeData = context.bindUniform("u_ElarisCascadeData", GlUniformFloat4v::new);
    elaris$biasData = context.bindUniform("u_ElarisBiasData", GlUniformFloat4v::new);
    elaris$nearMatrix = context.bindUniform("u_ElarisLightFromView0", GlUniformMatrix4f::new);
    elaris$farMatrix = context.bindUniform("u_ElarisLightFromView1", GlUniformMatrix4f::new);
    if (entityShadowPermutation) {
      elaris$entityShadowData =
          context.bindUniform("u_ElarisEntityShadowData", GlUniformFloat4v::new);
      elaris$entityMatrix =
          context.bindUniform("u_ElarisEntityLightFromView", GlUniformMatrix4f::new);
    }
    // NeoGpu sampler and fast faces are bound for any receiver permutation once that feature is
    // on; cutout passes only reach here when the cutout option allowed it.
    if (ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()) {
      elaris$neoGpuSampler =
          context.bindUniform("u_ElarisNeoGpuVanillaVolume", GlUniformInt::new);
      elaris$neoGpuFastEnabled =
          context.bindUniform("u_ElarisNeoGpuFastShadowsEnabled", GlUniformInt::new);
      elaris$neoGpuFastSamplers[0] =
          context.bindUniform("u_ElarisNeoGpuFastLightPX", GlUniformInt::new);
      elaris$neoGpuFastSamplers[1] =
          context.bindUniform("u_ElarisNeoGpuFastLightNX", GlUniformInt::new);
      elaris$neoGpuFastSamplers[2] =
          context.bindUniform("u_ElarisNeoGpuFastLightPY", GlUniformInt::new);
      elaris$neoGpuFastSamplers[3] =
          context.bindUniform("u_ElarisNeoGpuFastLightNY", GlUniformInt::new);
      elaris$neoGpuFastSamplers[4] =
          context.bindUniform("u_ElarisNeoGpuFastLightPZ", GlUniformInt::new);
      elaris$neoGpuFastSamplers[5] =
          context.bindUniform("u_ElarisNeoGpuFastLightNZ", GlUniformInt::new);
      elaris$neoGpuEnabled = context.bindUniform("u_ElarisNeoGpuVanillaEnabled", GlUniformInt::new);
      elaris$neoGpuFineScale =
          context.bindUniform("u_ElarisNeoGpuVanillaFineScale", GlUniformInt::new);
      elaris$neoGpuMin = context.bindUniform("u_ElarisNeoGpuVanillaMin", GlUniformFloat3v::new);
      elaris$neoGpuSize = context.bindUniform("u_ElarisNeoGpuVanillaSize", GlUniformFloat3v::new);
      elaris$neoGpuDepthPrepass =
          context.bindUniform("u_ElarisNeoGpuDepthPrepass", GlUniformInt::new);
    }
    // Local receiver handles; if the name lookups for the light and rect arrays fail later, their
    // locations stay -1 and those uploads are skipped.
    if (ElarisShaderFeatures.localReceiverEnabled()) {
      elaris$localAtlasSampler = context.bindUniform("u_ElarisLocalShadowAtlas", GlUniformInt::new);
      elaris$localSoft = context.bindUniform("u_ElarisLocalSoftShadows", GlUniformInt::new);
      elaris$localMode = context.bindUniform("u_ElarisLocalShadowMode", GlUniformInt::new);
      elaris$localGridSampler = context.bindUniform("u_ElarisLocalLightGrid", GlUniformInt::new);
      elaris$localEnabled = context.bindUniform("u_ElarisLocalShadowEnabled", GlUniformInt::new);
      elaris$localReplaceBlockLight =
          context.bindUniform("u_ElarisLocalReplaceBlockLight", GlUniformInt::new);
      elaris$localSpreadOcclusion =
          context.bindUniform("u_ElarisLocalSpreadOcclusion", GlUniformFloat::new);
      elaris$localCount = context.bindUniform("u_ElarisLocalLightCount", GlUniformInt::new);
      elaris$localBakedHardEnabled =
          context.bindUniform("u_ElarisLocalBakedHardEnabled", GlUniformInt::new);
      elaris$localBakedHardSamplers[0] =
          context.bindUniform("u_ElarisLocalBakedHardPX", GlUniformInt::new);
      elaris$localBakedHardSamplers[1] =
          context.bindUniform("u_ElarisLocalBakedHardNX", GlUniformInt::new);
      elaris$localBakedHardSamplers[2] =
          context.bindUniform("u_ElarisLocalBakedHardPY", GlUniformInt::new);
      elaris$localBakedHardSamplers[3] =
          context.bindUniform("u_ElarisLocalBakedHardNY", GlUniformInt::new);
      elaris$localBakedHardSamplers[4] =
          context.bindUniform("u_ElarisLocalBakedHardPZ", GlUniformInt::new);
      elaris$localBakedHardSamplers[5] =
          context.bindUniform("u_ElarisLocalBakedHardNZ", GlUniformInt::new);
      elaris$localBakedHardMin =
          context.bindUniform("u_ElarisLocalBakedHardMin", GlUniformFloat3v::new);
      elaris$localBakedHardSize =
          context.bindUniform("u_ElarisLocalBakedHardSize", GlUniformFloat3v::new);
    }
  }

  /**
   * Writes the quality uniforms first, then the PBR uniforms. Both parts read the same celestial
   * path and lighting state from CelestiaFrameCache for f_91073_ at the current partial tick.
   */
  @Inject(method = "setupState", at = @At("TAIL"))
  private void elaris$setupPbrMaterials(CallbackInfo ci) {
    // The quality upload needs the sun-direction handle and a non-null f_91073_, which the
    // celestial lookups take as input.
    if (elaris$qualitySunDirection != null && Minecraft.m_91087_().f_91073_ != null) {
      Minecraft minecraft = Minecraft.m_91087_();
      CelestialPath.State sky = CelestiaFrameCache.celestial(
          minecraft.f_91073_, minecraft.getPartialTick());
      CelestiaLighting.State luminance = CelestiaFrameCache.lighting(minecraft.f_91073_, minecraft.getPartialTick());
      Vec3 lightDir = sky.activeDirection();
      elaris$qualitySunDirection.set((float) lightDir.f_82479_, (float) lightDir.f_82480_, (float) lightDir.f_82481_);
      // Day factor ramps with the sun's y: -0.12 gives 0, 0 gives 0.48, and 0.13 or more clamps to
      // 1.
      float day = Mth.m_14036_(
          (float) (sky.sunDirection().f_82480_ + 0.12) / (0.25F), 0.0F, 1.0F);
      float rain = minecraft.f_91073_.m_46722_(minecraft.getPartialTick());
      // With the lighting state enabled its colors pass through, and the parameters hold direct
      // strength times visibility, the day factor, and 1 or 0 for colored lighting.
      if (luminance.enabled()) {
        elaris$qualitySunColor.set(
            luminance.directColor().x, luminance.directColor().y, luminance.directColor().z);
        elaris$qualitySkyColor.set(
            luminance.skyAmbientColor().x,
            luminance.skyAmbientColor().y,
            luminance.skyAmbientColor().z);
        elaris$qualityGroundColor.set(
            luminance.groundAmbientColor().x,
            luminance.groundAmbientColor().y,
            luminance.groundAmbientColor().z);
        elaris$qualityParameters.set(
            luminance.directStrength() * luminance.visibility(),
            day,
            ColoredLighting.isEnabled() ? 1.0F : 0.0F);
      } else {
        // Fallback sun tint warms as the sun sinks: y 0.35 or more gives strength 0 and color (1,
        // 0.95, 0.85), while y 0 or less gives strength 1 and color (1, 0.63, 0.30).
        float strength = 1.0F
            - Mth.m_14036_((float) sky.sunDirection().f_82480_ / 0.35F, 0.0F, 1.0F);
        elaris$qualitySunColor.set(
            1.0F,
            0.95F - strength * 0.32F,
            0.85F - strength * 0.55F);
        elaris$qualitySkyColor.set(0.40F, 0.63F, 0.95F);
        elaris$qualityGroundColor.set(0.32F, 0.25F, 0.18F);
        // x falls with the value in rain: 0 gives 0.8, 1 gives 0.25 times 0.8, which is 0.2, and
        // it is 0 whenever f_223549_ is false.
        elaris$qualityParameters.set(
            (1.0F - rain * 0.75F) * (minecraft.f_91073_.m_6042_().f_223549_() ? 0.8F : 0.0F),
            day,
            ColoredLighting.isEnabled() ? 1.0F : 0.0F);
      }
    }
    // Programs without PBR settings, which includes every water program, stop after the quality
    // part.
    if (elaris$pbrSettings == null) {
      return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    // PBR turns off during any shadow capture, a Celestia shadow map rebuild or the cutout depth
    // prepass, so those passes never bind the material textures.
    boolean enabled = PbrMaterialResources.enabled()
        && PbrMaterialResources.ready()
        && minecraft.f_91073_ != null
        && !ElarisEngine.isAnyShadowCapturePass()
        && !CelestiaShadowEngine.get().isRebuildingShadowMap()
        && !GpuCutoutPrepass.isDepthPrepass();
    // Slot 0 carries the configured normal strength, forced to 0 in BUILTIN mode, and is written
    // whether or not PBR is enabled.
    elaris$pbrValues[0] = ElarisConfig.CLIENT.pbrMode.get() == ElarisConfig.PbrMode.BUILTIN
        ? 0.0F
        : ElarisConfig.CLIENT.pbrNormalStrength.get().floatValue();
    elaris$pbrValues[1] = enabled
        ? minecraft.f_91073_.m_46722_(minecraft.getPartialTick())
        : 0.0F;
    // Slot 2 is the on/off flag; with PBR off, every slot but 0 stays 0.
    elaris$pbrValues[2] = enabled ? 1.0F : 0.0F;
    elaris$pbrValues[3] = 0.0F;
    if (enabled) {
      // With the local receiver bound, units 6 and 7 hold the local atlas and grid and units 8 to 13
      // the baked-hard faces, so normal and specular move to 14 and 15, or to 22 and 23 while the
      // NeoGpu volume and faces hold 9 to 15 and the baked-hard faces 16 to 21. Otherwise they take
      // 6 and 7. The specular unit is always the normal unit plus one.
      int normalUnit = elaris$localAtlasSampler == null ? 6 : elaris$neoGpuSampler == null ? 14 : 22;
      elaris$pbrNormal.setInt(normalUnit);
      elaris$pbrSpecular.setInt(normalUnit + 1);
      // These binds leave unit normalUnit + 1 active; the _activeTexture call at the end of the
      // method restores unit 0.
      bindTexture(normalUnit, PbrMaterialResources.normalTexture());
      bindTexture(normalUnit + 1, PbrMaterialResources.specularTexture());
      CelestialPath.State sky = CelestiaFrameCache.celestial(
          minecraft.f_91073_, minecraft.getPartialTick());
      CelestiaLighting.State luminance = CelestiaFrameCache.lighting(minecraft.f_91073_, minecraft.getPartialTick());
      Vec3 lightDir = sky.activeDirection();
      elaris$pbrLightDirection.set((float) lightDir.f_82479_, (float) lightDir.f_82480_, (float) lightDir.f_82481_);
      if (luminance.enabled()) {
        elaris$pbrDirectColor.set(
            luminance.directColor().x, luminance.directColor().y, luminance.directColor().z);
        elaris$pbrSkyColor.set(
            luminance.skyAmbientColor().x, luminance.skyAmbientColor().y, luminance.skyAmbientColor().z);
        elaris$pbrGroundColor.set(
            luminance.groundAmbientColor().x, luminance.groundAmbientColor().y, luminance.groundAmbientColor().z);
        // Slot 3 becomes direct strength times visibility, the same product sent in the quality
        // parameters.
        elaris$pbrValues[3] = luminance.directStrength() * luminance.visibility();
      } else {
        // Fallback picks a sun or moon tint. Direct is 0.8 by sun or 0.08 by moon, scaled by 1 -
        // 0.75 times the rain value, so sun with a value of 1 gives 0.2. Slot 3 takes it only when
        // f_223549_ is true.
        boolean moon = sky.usingMoon();
        float direct = (moon ? 0.08F : 0.8F)
            * (1.0F - minecraft.f_91073_.m_46722_(minecraft.getPartialTick()) * 0.75F);
        elaris$pbrDirectColor.set(moon ? 0.60F : 1.0F, moon ? 0.70F : 0.95F, moon ? 1.0F : 0.85F);
        elaris$pbrSkyColor.set(0.45F, 0.65F, 0.95F);
        elaris$pbrGroundColor.set(0.25F, 0.22F, 0.18F);
        elaris$pbrValues[3] =
            minecraft.f_91073_.m_6042_().f_223549_() ? direct : 0.0F;
      }
    }
    // The settings are uploaded on every call, so a disabled frame overwrites the previous frame's
    // flags with 0.
    elaris$pbrSettings.set(elaris$pbrValues);
    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  /**
   * Dispatches the per-setup work. Plant waves and water run when their handles exist, then one of
   * the inline, depth-prepass, caster, or receiver paths runs. The receiver path is followed by
   * the NeoGpu and local sections.
   */
  @Inject(method = "setupState", at = @At("TAIL"))
  private void elaris$setupShadowState(CallbackInfo ci) {
    if (elaris$plantWaveEnabled != null || elaris$foliageBacklightData != null) {
      elaris$setupPlantWaveState();
    }
    if (elaris$waterFrame != null) {
      elaris$setupWaterState();
      // WaterHighRenderer.bindTerrain receives this interface only after all water uniforms and
      // textures are written.
      WaterHighRenderer.bindTerrain(this);
    }
    // The inline permutation bound none of the receiver handles, so it must return before the
    // receiver code below.
    if (elaris$neoSkyInlineActive != null) {
      elaris$setupNeoSkyInlineState();
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
      return;
    }
    if (elaris$enabled == null) {
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
      return;
    }
    // The prepass flag is sent before the early return so the shader sees it during the prepass
    // itself.
    boolean neoDepthPrepass = GpuCutoutPrepass.isDepthPrepass();
    if (elaris$neoGpuDepthPrepass != null) {
      elaris$neoGpuDepthPrepass.setInt(neoDepthPrepass ? 1 : 0);
    }
    if (neoDepthPrepass) {
      // The cutout depth prepass binds no shadow or local textures.
      elaris$shadowPass.setInt(0);
      return;
    }
    CelestiaShadowEngine skySystem = CelestiaShadowEngine.get();
    // A caster pass is a Celestia shadow map rebuild or a GPU shadow atlas capture.
    // elaris$shadowPass tells the shader which case it is in, 1 for a caster and 0 otherwise.
    boolean casterPass = skySystem.isRebuildingShadowMap()
        || ElarisEngine.isGpuShadowAtlasCapturePass();
    elaris$shadowPass.setInt(casterPass ? 1 : 0);
    if (casterPass) {
      // Shadow caster passes turn off all receiver lighting.
      elaris$enabled.setInt(0);
      elaris$skyLightEnabled.setInt(0);
      // Optional toggles exist only in the permutations that bound them, hence a null check on
      // each one.
      if (elaris$entityShadowEnabled != null) {
        elaris$entityShadowEnabled.setInt(0);
      }
      if (elaris$localEnabled != null) {
        elaris$localEnabled.setInt(0);
      }
      if (elaris$localReplaceBlockLight != null) {
        elaris$localReplaceBlockLight.setInt(0);
      }
      if (elaris$localCount != null) {
        elaris$localCount.setInt(0);
      }
      if (elaris$localMode != null) {
        elaris$localMode.setInt(0);
      }
      if (elaris$localSoft != null) {
        elaris$localSoft.setInt(0);
      }
      if (elaris$localSpreadOcclusion != null) {
        elaris$localSpreadOcclusion.setFloat(0.0F);
      }
      if (elaris$localBakedHardEnabled != null) {
        elaris$localBakedHardEnabled.setInt(0);
      }
      if (elaris$neoGpuEnabled != null) {
        elaris$neoGpuEnabled.setInt(0);
      }
      if (elaris$neoGpuFastEnabled != null) {
        elaris$neoGpuFastEnabled.setInt(0);
      }
      if (elaris$neoGpuFineScale != null) {
        // Fine scale goes back to 1, not 0, matching the value used below whenever NeoGpu is
        // inactive.
        elaris$neoGpuFineScale.setInt(1);
      }
      return;
    }
    CelestiaFrameState sky = skySystem.frameState();
    boolean skyActive = skySystem.isMainPassActive();
    // Shadows and sky light toggle separately, both gated on the Celestia main pass being active;
    // entity shadows use the same gate plus their own flag.
    boolean skyShadows = skyActive && sky.enabled();
    boolean skyLight = skyActive && sky.skyLightEnabled();
    elaris$enabled.setInt(skyShadows ? 1 : 0);
    elaris$skyLightEnabled.setInt(skyLight ? 1 : 0);
    if (elaris$entityShadowEnabled != null) {
      elaris$entityShadowEnabled.setInt(skyActive && sky.entityShadowEnabled() ? 1 : 0);
    }
    // Textures and cascade data are sent only when shadows or sky light are on; otherwise the
    // shader gets the 0 toggles, and the other uniforms keep whatever they last held.
    if (skyShadows || skyLight) {
      // Unit 2 feeds whichever of the LUT or block-only sampler this permutation bound.
      if (elaris$skyOnlyPermutation) {
        if (elaris$neoSkyForwardPermutation) {
          bindTexture(2, sky.celestialLightLutTexture());
        } else {
          bindTexture(2, sky.celestialLightLutTexture());
        }
        elaris$celestialLutSampler.setInt(2);
      } else {
        bindTexture(2, sky.blockOnlyLightTexture());
        elaris$blockOnlySampler.setInt(2);
      }
      // Cascade depth textures go on units 3 and 4, and the entity depth texture on 5 when entity
      // shadows were compiled in.
      bindTexture(3, sky.nearDepthTexture());
      bindTexture(4, sky.farDepthTexture());
      elaris$nearShadowSampler.setInt(3);
      elaris$farShadowSampler.setInt(4);
      if (elaris$entityShadowSampler != null) {
        bindTexture(5, sky.entityDepthTexture());
        elaris$entityShadowSampler.setInt(5);
      }
      // Cascade data packs the near and far radius, then the near and far texel size. Bias data
      // packs the near and far base bias, the slope bias and the cascade blend start.
      elaris$filterSamples.setInt(sky.filterSamples());
      elaris$cascadeValues[0] = sky.nearRadius();
      elaris$cascadeValues[1] = sky.farRadius();
      elaris$cascadeValues[2] = sky.nearTexelSize();
      elaris$cascadeValues[3] = sky.farTexelSize();
      elaris$cascadeData.set(elaris$cascadeValues);
      elaris$biasValues[0] = sky.baseBiasNear();
      elaris$biasValues[1] = sky.baseBiasFar();
      elaris$biasValues[2] = sky.slopeBias();
      elaris$biasValues[3] = sky.cascadeBlendStart();
      elaris$biasData.set(elaris$biasValues);
      elaris$nearMatrix.set(sky.nearLightFromView());
      elaris$farMatrix.set(sky.farLightFromView());
      if (elaris$entityMatrix != null) {
        elaris$entityMatrix.set(sky.entityLightFromView());
      }
      if (elaris$entityShadowData != null) {
        // Entity data reuses the sky slope bias in slot 2 and allocates a new array on each setup.
        elaris$entityShadowData.set(new float[] {
            sky.entityTexelSize(), sky.entityBaseBias(), sky.slopeBias(), sky.entityRadius()});
      }
      if (elaris$lightDirection != null) {
        elaris$lightDirection.set(
            sky.lightDirection().x, sky.lightDirection().y, sky.lightDirection().z);
      }
      // The three colors and both strengths are bound together in the block-only permutation, so
      // elaris$directColor alone stands as the check for all five.
      if (elaris$directColor != null) {
        elaris$directColor.set(sky.directColor().x, sky.directColor().y, sky.directColor().z);
        elaris$skyAmbientColor.set(
            sky.skyAmbientColor().x, sky.skyAmbientColor().y, sky.skyAmbientColor().z);
        elaris$groundAmbientColor.set(
            sky.groundAmbientColor().x, sky.groundAmbientColor().y, sky.groundAmbientColor().z);
        elaris$directStrength.setFloat(sky.directStrength());
        elaris$ambientStrength.setFloat(sky.ambientStrength());
      }
    }
    // The share of block light a full sun shadow takes away: the setting keeps a percentage, so 50
    // takes 0.5 away. Under moonlight it is always 0, and block light stays whole.
    if (elaris$vanillaBlockLightInSunShadows != null) {
      elaris$vanillaBlockLightInSunShadows.setFloat(sky.moonLight()
          ? 0.0F
          : 1.0F - ElarisConfig.CLIENT.vanillaBlockLightInSunShadows.get().floatValue() * 0.01F);
    }

    // This section runs for every receiver program; null checks make most of it a no-op where
    // NeoGpu was not bound. The volume bind on unit 9 still happens whenever NeoGpu is active.
    GpuFrameState neoGpu = GpuShadowVanilla.frameState();
    boolean neoGpuActive = GpuShadowVanilla.isMainPassActive() && neoGpu.enabled();
    boolean neoGpuFastActive = neoGpuActive && neoGpu.fastShadowsEnabled();
    if (elaris$neoGpuEnabled != null) {
      elaris$neoGpuEnabled.setInt(neoGpuActive ? 1 : 0);
    }
    if (elaris$neoGpuFastEnabled != null) {
      elaris$neoGpuFastEnabled.setInt(neoGpuFastActive ? 1 : 0);
    }
    if (elaris$neoGpuFineScale != null) {
      elaris$neoGpuFineScale.setInt(neoGpuActive ? neoGpu.fineScale() : 1);
    }
    if (neoGpuActive) {
      // Volume on unit 9, the six fast light faces on units 10-15.
      bindTexture(9, neoGpu.volumeTexture());
      if (elaris$neoGpuSampler != null) {
        elaris$neoGpuSampler.setInt(9);
      }
      if (elaris$neoGpuMin != null) {
        elaris$neoGpuMin.set(neoGpu.minX(), neoGpu.minY(), neoGpu.minZ());
      }
      if (elaris$neoGpuSize != null) {
        elaris$neoGpuSize.set(neoGpu.sizeX(), neoGpu.sizeY(), neoGpu.sizeZ());
      }
      // Fast faces go to unit 10 + index: PX on 10 through NZ on 15, using 3D binds.
      if (neoGpuFastActive) {
        int[] faces = {neoGpu.fastLightPX(), neoGpu.fastLightNX(), neoGpu.fastLightPY(),
            neoGpu.fastLightNY(), neoGpu.fastLightPZ(), neoGpu.fastLightNZ()};
        for (int index = 0; index < faces.length; index++) {
          bindTexture3D(10 + index, faces[index]);
          if (elaris$neoGpuFastSamplers[index] != null) {
            elaris$neoGpuFastSamplers[index].setInt(10 + index);
          }
        }
      }
    }

    // Programs without local receiver handles finish here.
    if (elaris$localEnabled == null) {
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
      return;
    }
    GpuShadowFrameState local = ElarisGpuShadows.frameState();
    boolean localActive = ElarisGpuShadows.isMainPassActive() && local.enabled();
    // Baked-hard takes priority over the per-light data. Example: local active with baked-hard
    // ready sends light count 0, soft shadows off and the baked flag 1, then returns before the
    // atlas, grid and array uploads.
    boolean bakedHardActive = localActive && ElarisGpuShadows.isBakedHardReceiverReady();
    elaris$localEnabled.setInt(localActive ? 1 : 0);
    elaris$localReplaceBlockLight.setInt(localActive && local.replaceBlockLight() ? 1 : 0);
    elaris$localCount.setInt(localActive && !bakedHardActive ? local.lightCount() : 0);
    if (elaris$localSoft != null) {
      elaris$localSoft.setInt(!bakedHardActive && local.softShadows() ? 1 : 0);
    }
    if (elaris$localMode != null) {
      // Mode and spread strength are written even while the local path is inactive.
      elaris$localMode.setInt(local.shadowMode());
    }
    elaris$localSpreadOcclusion.setFloat(local.spreadOcclusionStrength());
    if (elaris$localBakedHardEnabled != null) {
      elaris$localBakedHardEnabled.setInt(bakedHardActive ? 1 : 0);
    }
    if (bakedHardActive) {
      // Baked-hard faces use units 8 to 13, in the same PX to NZ order as the sampler array; 16 to
      // 21 beside the NeoGpu volume on 9, as one unit may not serve a 2D and a 3D sampler.
      int bakedUnit = elaris$neoGpuSampler == null ? 8 : 16;
      for (int face = 0; face < 6; face++) {
        bindTexture3D(bakedUnit + face, ElarisGpuShadows.bakedHardTexture(face));
        if (elaris$localBakedHardSamplers[face] != null) {
          elaris$localBakedHardSamplers[face].setInt(bakedUnit + face);
        }
      }
      if (elaris$localBakedHardMin != null) {
        elaris$localBakedHardMin.set(ElarisGpuShadows.bakedHardMinX(),
            ElarisGpuShadows.bakedHardMinY(), ElarisGpuShadows.bakedHardMinZ());
      }
      if (elaris$localBakedHardSize != null) {
        elaris$localBakedHardSize.set(ElarisGpuShadows.bakedHardSizeX(),
            ElarisGpuShadows.bakedHardSizeY(), ElarisGpuShadows.bakedHardSizeZ());
      }
    }
    // Only the per-light case, active and not baked-hard, goes on to the atlas, grid and array
    // uploads.
    if (!localActive || bakedHardActive) {
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
      return;
    }
    if (elaris$localAtlasSampler != null) {
      bindTexture(6, local.atlasTexture());
      elaris$localAtlasSampler.setInt(6);
    }
    bindTexture(7, local.lightGridTexture());
    elaris$localGridSampler.setInt(7);
    // Array locations belong to a GL program, so when a different program is current they are
    // looked up again and the uploaded version is reset, forcing the arrays to be re-sent.
    int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    if (program != elaris$localProgram) {
      elaris$localProgram = program;
      elaris$localLightsLocation = uniformLocation(program, "u_ElarisLocalLights");
      elaris$localRectsLocation = uniformLocation(program, "u_ElarisLocalAtlasRect");
      elaris$localUploadedVersion = Long.MIN_VALUE;
    }
    // Lights and atlas rects are re-sent only when local.version() differs from what this program
    // last received; unchanged data costs no upload.
    if (elaris$localUploadedVersion != local.version()) {
      if (elaris$localLightsLocation >= 0) {
        GL20.glUniform4fv(elaris$localLightsLocation, local.lights());
      }
      if (elaris$localRectsLocation >= 0) {
        GL20.glUniform4fv(elaris$localRectsLocation, local.atlasRects());
      }
      elaris$localUploadedVersion = local.version();
    }
    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  /**
   * Keeps the inverse projection in step with each projection upload; only water programs hold
   * this uniform.
   */
  @Inject(method = "setProjectionMatrix", at = @At("TAIL"))
  private void elaris$uploadWaterInverseProjection(Matrix4fc matrix, CallbackInfo ci) {
    if (elaris$waterInverseProjection != null) {
      // set copies the incoming matrix into the scratch field and invert works on that copy in
      // place, so the caller's matrix is untouched.
      elaris$waterInverseProjection.set(elaris$waterInverseProjectionValue.set(matrix).invert());
    }
  }

  @Inject(method = "setModelViewMatrix", at = @At("TAIL"))
  private void elaris$uploadWaterInverseView(Matrix4fc matrix, CallbackInfo ci) {
    // Same pattern as the projection hook, applied to the model-view matrix.
    if (elaris$waterInverseView != null) {
      elaris$waterInverseView.set(elaris$waterInverseViewValue.set(matrix).invert());
    }
  }

  /**
   * Copies one FoliageUniformState snapshot into whichever foliage and plant wave uniforms this
   * program found. Each write is null-checked because every one of them was looked up leniently,
   * and the camera position goes to both camera uniforms.
   */
  @Unique
  private void elaris$setupPlantWaveState() {
    FoliageUniformState foliage = FoliageUniformState.capture();
    if (elaris$foliageCamera != null) {
      elaris$foliageCamera.set(foliage.cameraX(), foliage.cameraY(), foliage.cameraZ());
    }
    if (elaris$plantWaveEnabled != null) {
      elaris$plantWaveEnabled.setInt(foliage.enabled());
    }
    if (elaris$plantWaveTime != null) {
      elaris$plantWaveTime.setFloat(foliage.time());
    }
    if (elaris$plantWaveCamera != null) {
      elaris$plantWaveCamera.set(foliage.cameraX(), foliage.cameraY(), foliage.cameraZ());
    }
    if (elaris$plantWaveSettings0 != null) {
      elaris$plantWaveSettings0Values[0] = foliage.strength();
      elaris$plantWaveSettings0Values[1] = foliage.speed();
      elaris$plantWaveSettings0Values[2] = foliage.gustStrength();
      elaris$plantWaveSettings0Values[3] = foliage.distance();
      elaris$plantWaveSettings0.set(elaris$plantWaveSettings0Values);
    }
    if (elaris$plantWaveSettings1 != null) {
      elaris$plantWaveSettings1Values[0] = foliage.grassStrength();
      elaris$plantWaveSettings1Values[1] = foliage.leavesStrength();
      elaris$plantWaveSettings1Values[2] = foliage.aquaticStrength();
      elaris$plantWaveSettings1Values[3] = foliage.bendStrength();
      elaris$plantWaveSettings1.set(elaris$plantWaveSettings1Values);
    }
    if (elaris$foliageBacklightData != null) {
      elaris$foliageBacklightDataValues[0] = foliage.backlightEnabled();
      elaris$foliageBacklightDataValues[1] = foliage.backlightIntensity();
      elaris$foliageBacklightDataValues[2] = foliage.sunInfluence();
      // Slot 3 of the backlight data is unused by this code and always sent as 0.
      elaris$foliageBacklightDataValues[3] = 0.0F;
      elaris$foliageBacklightData.set(elaris$foliageBacklightDataValues);
    }
    if (elaris$foliageSunDir != null) {
      elaris$foliageSunDirValues[0] = foliage.sunDirX();
      elaris$foliageSunDirValues[1] = foliage.sunDirY();
      elaris$foliageSunDirValues[2] = foliage.sunDirZ();
      elaris$foliageSunDir.set(elaris$foliageSunDirValues);
    }
    if (elaris$foliageSunColor != null) {
      elaris$foliageSunColorValues[0] = foliage.sunColorR();
      elaris$foliageSunColorValues[1] = foliage.sunColorG();
      elaris$foliageSunColorValues[2] = foliage.sunColorB();
      elaris$foliageSunColor.set(elaris$foliageSunColorValues);
    }
  }

  /**
   * Writes the inline permutation from CelestiaShadowEngine. Its matrices come from the engine's
   * world-relative getters, not the light-from-view matrices the receiver path takes from the
   * frame state.
   */
  @Unique
  private void elaris$setupNeoSkyInlineState() {
    CelestiaShadowEngine system = CelestiaShadowEngine.get();
    boolean active = system.isInlineTerrainPassActive();
    elaris$neoSkyInlineActive.setInt(active ? 1 : 0);
    // With the inline pass inactive, all three toggles are cleared and no texture is bound.
    if (!active) {
      elaris$neoSkyInlineEnabled.setInt(0);
      elaris$neoSkyInlineLightEnabled.setInt(0);
      elaris$neoSkyInlineEntityEnabled.setInt(0);
      return;
    }
    CelestiaFrameState sky = system.frameState();
    boolean shadows = sky.enabled();
    boolean lighting = sky.skyLightEnabled();
    // Here entity shadows require sky shadows, whereas the receiver path gates them only on the
    // main pass and the entity flag.
    boolean entity = shadows && sky.entityShadowEnabled();
    elaris$neoSkyInlineEnabled.setInt(shadows ? 1 : 0);
    elaris$neoSkyInlineLightEnabled.setInt(lighting ? 1 : 0);
    elaris$neoSkyInlineEntityEnabled.setInt(entity ? 1 : 0);
    elaris$neoSkyInlineFilterSamples.setInt(sky.filterSamples());
    // The LUT goes on unit 2 whenever the inline pass is active, whatever the shadows flag says.
    bindTexture(2, sky.celestialLightLutTexture());
    elaris$neoSkyInlineLutSampler.setInt(2);
    if (shadows) {
      bindTexture(3, sky.nearDepthTexture());
      bindTexture(4, sky.farDepthTexture());
      elaris$neoSkyInlineNearSampler.setInt(3);
      elaris$neoSkyInlineFarSampler.setInt(4);
      elaris$cascadeValues[0] = sky.nearRadius();
      elaris$cascadeValues[1] = sky.farRadius();
      elaris$cascadeValues[2] = sky.nearTexelSize();
      elaris$cascadeValues[3] = sky.farTexelSize();
      elaris$neoSkyInlineCascadeData.set(elaris$cascadeValues);
      elaris$biasValues[0] = sky.baseBiasNear();
      elaris$biasValues[1] = sky.baseBiasFar();
      elaris$biasValues[2] = sky.slopeBias();
      elaris$biasValues[3] = sky.cascadeBlendStart();
      elaris$neoSkyInlineBiasData.set(elaris$biasValues);
      elaris$neoSkyInlineNearWorldMatrix.set(system.nearLightFromWorldRelative());
      elaris$neoSkyInlineFarWorldMatrix.set(system.farLightFromWorldRelative());
    }
    if (entity) {
      bindTexture(5, sky.entityDepthTexture());
      elaris$neoSkyInlineEntitySampler.setInt(5);
      elaris$neoSkyInlineEntityValues[0] = sky.entityTexelSize();
      elaris$neoSkyInlineEntityValues[1] = sky.entityBaseBias();
      elaris$neoSkyInlineEntityValues[2] = sky.slopeBias();
      elaris$neoSkyInlineEntityValues[3] = sky.entityRadius();
      elaris$neoSkyInlineEntityData.set(elaris$neoSkyInlineEntityValues);
      elaris$neoSkyInlineEntityWorldMatrix.set(system.entityLightFromWorldRelative());
    }
  }

  /**
   * Chooses the water render mode from the requested one and what is ready this frame. It then
   * binds the scene, reflection, micro normal and shadow textures on fixed units and sends the
   * frame, wave, optics, surface, light, SSR and caustic values.
   */
  @Unique
  private void elaris$setupWaterState() {
    Minecraft minecraft = Minecraft.m_91087_();
    int requestedMode = WaterSurfaceState.renderMode();
    // The reflection cube map goes on unit 9 with a cube-map bind. A non-positive id binds 0 and
    // sets the has-cache flag to 0.
    if (elaris$waterSkyCache != null && elaris$waterHasSkyCache != null) {
      int cube = ElarisSkyRenderer.getReflectionCacheTextureId();
      elaris$waterSkyCache.setInt(9);
      elaris$waterHasSkyCache.setInt(cube > 0 ? 1 : 0);
      GlStateManager._activeTexture(GL13.GL_TEXTURE9);
      GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, Math.max(cube, 0));
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }
    // Fixed water units: 2 holds scene or resolved color, 3 scene depth or the SSR hit texture, 4
    // micro normals, 5 and 6 the shadow cascades and 7 resolved depth. 8 and 9 are used for the
    // depth pyramid and sky cache.
    int colorUnit = 2;
    int depthOrHitUnit = 3;
    int microUnit = 4;
    int nearShadowUnit = 5;
    int farShadowUnit = 6;
    int resolvedDepthUnit = 7;
    // Every sampler gets its unit up front; the branches below only change which texture sits on
    // each unit.
    elaris$waterSceneColor.setInt(colorUnit);
    elaris$waterResolvedColor.setInt(colorUnit);
    elaris$waterResolvedDepth.setInt(resolvedDepthUnit);
    elaris$waterSceneDepth.setInt(depthOrHitUnit);
    elaris$ssrHitTexture.setInt(depthOrHitUnit);
    elaris$waterMicroNormal.setInt(microUnit);
    elaris$waterNearShadowSampler.setInt(nearShadowUnit);
    elaris$waterFarShadowSampler.setInt(farShadowUnit);
    int maxTextureUnits = elaris$getMaxFragmentTextureUnits();
    // Each readiness flag also checks the driver's unit limit against the highest unit that mode
    // needs. For example, a limit of 3 fails depthOrHitUnit and marks modes 1 and 3 not ready.
    boolean baseSceneReady =
        requestedMode == 1
            && WaterSurfaceState.sceneReady()
            && maxTextureUnits > depthOrHitUnit;
    boolean lateSceneReady = requestedMode == 3
        && SharedPostResources.getWaterOpaqueColorTextureId() > 0
        && ScreenSpaceReflectionSystem.isHitReady(SsrConsumer.WATER)
        && maxTextureUnits > depthOrHitUnit;
    boolean baseResolvedReady =
        requestedMode == 2
            && WaterSurfaceState.resolvedReady()
            && maxTextureUnits > colorUnit;
    boolean lateResolvedReady =
        requestedMode == 4
            && WaterSurfaceState.lateReflectionResolvedReady()
            && maxTextureUnits > colorUnit;
    // Mode 2 drops to 0 without a ready resolve, and modes 3 and 4 drop to -1. Mode 1 is kept as
    // is; baseSceneReady then only decides whether scene textures are bound and what frame slot 3
    // says. Example: requested 4 without a late resolve gives -1, which also turns off micro
    // normals, scene binds and SSR.
    int renderMode = requestedMode;
    if (requestedMode == 2 && !baseResolvedReady) {
      renderMode = 0;
    }
    if (requestedMode == 3 && !lateSceneReady) {
      renderMode = -1;
    }
    if (requestedMode == 4
        && !lateResolvedReady) {
      renderMode = -1;
    }
    // The pyramid sampler always points at unit 8. Outside a ready mode 1 it gets the depth
    // texture from m_91385_() with 0 levels instead of the pyramid.
    if (elaris$ssrDepthPyramid != null && elaris$ssrDepthLevels != null) {
      int pyramidUnit = 8;
      boolean ready = renderMode == 1
          && maxTextureUnits > pyramidUnit
          && ScreenSpaceEffects.depthReady();
      elaris$ssrDepthPyramid.setInt(pyramidUnit);
      bindTexture(pyramidUnit, ready
          ? ScreenDepthPyramid.texture()
          : minecraft.m_91385_().m_83980_());
      elaris$ssrDepthLevels.setInt(ready ? ScreenDepthPyramid.maxLevel() : 0);
    }
    elaris$waterRenderMode.setInt(renderMode);
    // Modes 1 and 3 use the water render size and the others the size from m_91385_(). Both are
    // floored at 1, so a water render width of 0 is sent as 1.
    boolean scaledPass =
        renderMode == 1
            || renderMode == 3;
    int width = scaledPass
        ? Math.max(SharedPostResources.getWaterRenderWidth(), 1)
        : Math.max(minecraft.m_91385_().f_83915_, 1);
    int height = scaledPass
        ? Math.max(SharedPostResources.getWaterRenderHeight(), 1)
        : Math.max(minecraft.m_91385_().f_83916_, 1);
    // Modes 2 and 4 use the water render color and depth. Mode 1 uses the color and depth from
    // m_91385_(), and mode 3 uses the opaque water color with the SSR hit texture on the depth
    // unit.
    if (renderMode == 2
        || renderMode == 4) {
      bindTexture(colorUnit, SharedPostResources.getWaterRenderColorTextureId());
      elaris$waterResolvedColor.setInt(colorUnit);
      bindTexture(resolvedDepthUnit, SharedPostResources.getWaterRenderDepthTextureId());
    } else if (renderMode == 1 && baseSceneReady) {
      bindTexture(colorUnit, minecraft.m_91385_().m_83975_());
      bindTexture(depthOrHitUnit, minecraft.m_91385_().m_83980_());
      elaris$waterSceneColor.setInt(colorUnit);
      elaris$waterSceneDepth.setInt(depthOrHitUnit);
    } else if (renderMode == 3 && lateSceneReady) {
      bindTexture(colorUnit, SharedPostResources.getWaterOpaqueColorTextureId());
      bindTexture(depthOrHitUnit, ScreenSpaceReflectionSystem.hitTexture(SsrConsumer.WATER));
      elaris$waterSceneColor.setInt(colorUnit);
      elaris$ssrHitTexture.setInt(depthOrHitUnit);
    }
    int microTexture = 0;
    // Micro normals apply only to modes 0 to 2 and need unit 4 plus a positive texture id;
    // otherwise the ready flag is sent as 0 and nothing is bound.
    boolean microReady = (renderMode == 0
            || renderMode == 1
            || renderMode == 2)
        && maxTextureUnits > microUnit;
    if (microReady) {
      microTexture = WaterTextureResources.microNormalTextureId();
      microReady = microTexture > 0;
    }
    if (microReady) {
      bindTexture(microUnit, microTexture);
      elaris$waterMicroNormal.setInt(microUnit);
    }
    elaris$waterMicroReady.setInt(microReady ? 1 : 0);
    // Frame data holds the width, the height, a clock in seconds, and 1 when a scene copy is bound
    // for mode 1 or 3.
    elaris$waterFrameValues[0] = width;
    elaris$waterFrameValues[1] = height;
    elaris$waterFrameValues[2] = WaterSurfaceState.timeSeconds();
    if (WaterHighRenderer.active()) {
      // Prefer the high-quality renderer's clock while it is active.
      elaris$waterFrameValues[2] = WaterHighRenderer.timeSeconds();
    }
    elaris$waterFrameValues[3] =
        baseSceneReady || lateSceneReady ? 1.0F : 0.0F;
    elaris$waterFrame.set(elaris$waterFrameValues);
    elaris$waterWaveValues[0] = ElarisConfig.CLIENT.waterWaveStrength.get().floatValue();
    elaris$waterWaveValues[1] = ElarisConfig.CLIENT.waterWaveScale.get().floatValue();
    elaris$waterWaveValues[2] = ElarisConfig.CLIENT.waterWaveSpeed.get().floatValue();
    // Detail strength is zeroed when the detail feature is off, leaving the three base wave values
    // in effect.
    elaris$waterWaveValues[3] =
        ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterDetailWaves)
            ? ElarisConfig.CLIENT.waterDetailStrength
                .get()
                .floatValue()
            : 0.0F;
    elaris$waterWave.set(elaris$waterWaveValues);
    // Optics pack refraction, absorption, visibility depth and surface opacity; the surface vector
    // packs Fresnel strength and power, then specular strength and sharpness, all read straight
    // from config.
    elaris$waterOpticsValues[0] =
        ElarisConfig.CLIENT.waterRefractionStrength.get().floatValue();
    elaris$waterOpticsValues[1] =
        ElarisConfig.CLIENT.waterAbsorptionStrength.get().floatValue();
    elaris$waterOpticsValues[2] =
        ElarisConfig.CLIENT.waterVisibilityDepth.get().floatValue();
    elaris$waterOpticsValues[3] =
        ElarisConfig.CLIENT.waterSurfaceOpacity.get().floatValue();
    elaris$waterOptics.set(elaris$waterOpticsValues);
    elaris$waterSurfaceValues[0] =
        ElarisConfig.CLIENT.waterFresnelStrength.get().floatValue();
    elaris$waterSurfaceValues[1] =
        ElarisConfig.CLIENT.waterFresnelPower.get().floatValue();
    elaris$waterSurfaceValues[2] =
        ElarisConfig.CLIENT.waterSpecularStrength.get().floatValue();
    elaris$waterSurfaceValues[3] =
        ElarisConfig.CLIENT.waterSpecularSharpness.get().floatValue();
    elaris$waterSurface.set(elaris$waterSurfaceValues);
    CelestiaShadowEngine waterSkySystem = CelestiaShadowEngine.get();
    CelestiaFrameState waterSky = waterSkySystem.frameState();
    // The cascade textures are placed on units 5 and 6 before the check, so those units hold them
    // even while water sky shadows are off.
    bindTexture(nearShadowUnit, waterSky.nearDepthTexture());
    bindTexture(farShadowUnit, waterSky.farDepthTexture());
    // Water sky shadows need mode 1, an active and enabled Celestia main pass, and a driver limit
    // above unit 6.
    boolean waterSkyShadows =
        renderMode == 1
            && waterSkySystem.isMainPassActive()
            && waterSky.enabled()
            && maxTextureUnits > farShadowUnit;
    elaris$waterSkyShadowEnabled.setInt(waterSkyShadows ? 1 : 0);
    if (waterSkyShadows) {
      bindTexture(nearShadowUnit, waterSky.nearDepthTexture());
      bindTexture(farShadowUnit, waterSky.farDepthTexture());
      elaris$waterNearShadowSampler.setInt(nearShadowUnit);
      elaris$waterFarShadowSampler.setInt(farShadowUnit);
      elaris$waterFilterSamples.setInt(waterSky.filterSamples());
      elaris$waterCascadeValues[0] = waterSky.nearRadius();
      elaris$waterCascadeValues[1] = waterSky.farRadius();
      elaris$waterCascadeValues[2] = waterSky.nearTexelSize();
      elaris$waterCascadeValues[3] = waterSky.farTexelSize();
      elaris$waterCascadeData.set(elaris$waterCascadeValues);
      elaris$waterBiasValues[0] = waterSky.baseBiasNear();
      elaris$waterBiasValues[1] = waterSky.baseBiasFar();
      elaris$waterBiasValues[2] = waterSky.slopeBias();
      elaris$waterBiasValues[3] = waterSky.cascadeBlendStart();
      elaris$waterBiasData.set(elaris$waterBiasValues);
      elaris$waterNearMatrix.set(waterSky.nearLightFromView());
      elaris$waterFarMatrix.set(waterSky.farLightFromView());
    }
    Vec3 waterCamera = WaterSurfaceState.cameraPosition();
    elaris$waterCameraPos.set((float) waterCamera.f_82479_, (float) waterCamera.f_82480_, (float) waterCamera.f_82481_);
    // m_91296_() supplies the argument for the light query, as it does for the caustic sun lookup
    // below. The color is multiplied by strength, so a strength of 0.5 halves each channel.
    WaterSurfaceState.Light light = WaterSurfaceState.light(minecraft.m_91296_());
    elaris$waterLightDir.set(light.direction().x, light.direction().y, light.direction().z);
    float lightStrength = light.strength();
    elaris$waterLightColor.set(
        light.color().x * lightStrength,
        light.color().y * lightStrength,
        light.color().z * lightStrength);
    elaris$waterDepthAware.setInt(
        ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterDepthAwareRefraction) ? 1 : 0);
    SsrSettings ssr = ScreenSpaceReflectionSystem.settings(SsrConsumer.WATER);
    // SSR runs as a trace in mode 1, or as a color resolve in mode 3 with a ready hit. In every
    // other mode the flag is 0, though the settings are still sent.
    boolean traceActive = renderMode == 1;
    boolean colorResolveActive = renderMode == 3
        && ScreenSpaceReflectionSystem.isHitReady(SsrConsumer.WATER);
    elaris$ssrEnabled.setInt(ssr.enabled() && (traceActive || colorResolveActive) ? 1 : 0);
    elaris$ssrTraceValues[0] = ssr.coarseSteps();
    elaris$ssrTraceValues[1] = ssr.refinementSteps();
    elaris$ssrTraceValues[2] = ssr.maxDistance();
    elaris$ssrTraceValues[3] = ssr.thickness();
    elaris$ssrTrace.set(elaris$ssrTraceValues);
    elaris$ssrResolveValues[0] = ssr.strength();
    elaris$ssrResolveValues[1] = ssr.edgeFade();
    elaris$ssrResolveValues[2] = 0.0F;
    elaris$ssrResolveValues[3] = 0.0F;
    elaris$ssrResolve.set(elaris$ssrResolveValues);

    // Water caustics & shoreline fade
    if (elaris$waterCaustics != null) {
      final boolean causticsEnabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterCausticsEnabled);
      final float causticsIntensity = ElarisConfig.CLIENT.waterCausticsIntensity.get().floatValue();
      final boolean shorelineFadeEnabled = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.waterShorelineFadeEnabled);
      final float shorelineFadeDistance = ElarisConfig.CLIENT.waterShorelineFadeDistance.get().floatValue();
      // Caustics scale with sun height, only by sun and only when f_223549_ is true: sun y 0.2
      // gives 0.5, and 0.4 or more clamps to 1. Below the horizon the scale stays 0, so the
      // intensity slot is 0.
      float causticScale = 0.0F;
      if (minecraft.f_91073_ != null && minecraft.f_91073_.m_6042_().f_223549_()) {
        final CelestialPath.State sky = CelestiaFrameCache.celestial(minecraft.f_91073_, minecraft.m_91296_());
        if (!sky.usingMoon() && sky.sunDirection() != null) {
          final float sunY = (float) sky.sunDirection().f_82480_;
          if (sunY > 0.0f) {
            causticScale = Math.min(1.0f, sunY * 2.5f);
          }
        }
      }
      elaris$waterCausticsValues[0] = causticsEnabled ? 1.0f : 0.0f;
      elaris$waterCausticsValues[1] = causticsIntensity * causticScale;
      elaris$waterCausticsValues[2] = shorelineFadeEnabled ? 1.0f : 0.0f;
      // The fade distance is floored, so a configured 0 is sent as 0.05.
      elaris$waterCausticsValues[3] = Math.max(0.05f, shorelineFadeDistance);
      elaris$waterCaustics.set(elaris$waterCausticsValues);
    }

    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  /**
   * Looks up an optional uniform. A name the program lacks, or a lookup that is rejected, shows up
   * as one of these two exceptions, and null is returned so callers can test for presence.
   */
  @Unique
  private static <U extends GlUniform<?>> U elaris$safeBindUniform(
      ShaderBindingContext context, String name, IntFunction<U> factory) {
    try {
      return context.bindUniform(name, factory);
    } catch (NullPointerException | IllegalArgumentException ignored) {
      // The uniform is not present in this program.
      return null;
    }
  }

  /**
   * Queries the limit once, on first use, which needs a current GL context. A negative driver
   * value is stored as 0, and later calls reuse the cached number.
   */
  @Unique
  private static int elaris$getMaxFragmentTextureUnits() {
    if (elaris$maxFragmentTextureUnits < 0) {
      elaris$maxFragmentTextureUnits = Math.max(0, GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS));
    }
    return elaris$maxFragmentTextureUnits;
  }

  /**
   * Tries the array's first-element name first, then the bare name. -1 from both means the program
   * lacks the uniform, and the callers skip the upload.
   */
  @Unique
  private static int uniformLocation(int program, String name) {
    int indexed = GL20.glGetUniformLocation(program, name + "[0]");
    return indexed >= 0 ? indexed : GL20.glGetUniformLocation(program, name);
  }

  /**
   * Binds a 2D texture on the given unit and leaves that unit active, so callers restore unit 0
   * afterwards. A negative id binds 0; for example, -1 clears the unit.
   */
  @Unique
  private static void bindTexture(int unit, int textureId) {
    GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
    GlStateManager._bindTexture(Math.max(textureId, 0));
  }

  /**
   * Binds a 3D texture through direct GL calls, also mapping negative ids to 0. Unlike
   * bindTexture, it makes unit 0 active again before returning.
   */
  @Unique
  private static void bindTexture3D(int unit, int textureId) {
    GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
    GL11.glBindTexture(GL12.GL_TEXTURE_3D, Math.max(textureId, 0));
    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }
}
