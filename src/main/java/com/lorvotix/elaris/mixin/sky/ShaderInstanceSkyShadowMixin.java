/*
 * Feeds extra lighting and shadow data into a fixed set of entity and armor shaders by hooking the
 * game's shader `apply` and `clear`. At the head of `apply`, sun and sky shadow state from the
 * Celestia engine goes out through cached `Uniform` handles, and the upload is skipped when
 * nothing has changed since the last one. At the end of `apply`, block lighting, local-light
 * shadows and GPU volume shadows get their values through raw GL uniform locations and texture
 * units 7 to 21. The same calls also feed the sky-component and motion capture hooks, which
 * `clear` then closes. Each shader instance resolves its receiver flag, handles and locations once
 * and reuses them. The first-person overlay pass turns every feature switch off.
 */
package com.lorvotix.elaris.mixin.sky;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.engine.SkyComponentCapture;
import com.lorvotix.elaris.client.engine.UnderwaterMobCaptureChecks;
import com.lorvotix.elaris.client.lighting.BlockLightingManager;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.shadow.ElarisGpuShadows;
import com.lorvotix.elaris.client.shadow.GpuShadowFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameState;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaShadowEngine;
import com.lorvotix.elaris.client.shadow.gpu.GpuFrameState;
import com.lorvotix.elaris.client.shadow.gpu.GpuShadowVanilla;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceSkyShadowMixin {

    /**
     * Runs at each return of `apply` for every shader, not only the receiver set. The capture
     * hooks get the program that GL reports as current at that moment, not an id taken from this
     * instance.
     */
    @Inject(method = "apply", at = @At("RETURN"))
    private void elaris$traceMobShader(CallbackInfo ci) {
        // Traces the main view's shader applies, not only receiver shaders.
        if (!ElarisEngine.isAnyShadowCapturePass() && !PlanarReflectionManager.isRenderingWorldPass()) {
            UnderwaterMobCaptureChecks.traceShader(f_173300_);
        }
        if (SkyComponentCapture.capturing()) {
            SkyComponentCapture.beforeProgram(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), f_173300_, (ShaderInstance) (Object) this);
        }
        if (GeometryMotionCapture.active()) {
            GeometryMotionCapture.beforeProgram(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), (ShaderInstance) (Object) this);
        }
    }

    /**
     * Both end hooks are called at the start of every `clear`, with no `capturing()` or `active()`
     * check like the matching calls in `apply` have.
     */
    @Inject(method = "clear", at = @At("HEAD"))
    private void elaris$endSkyComponentCapture(CallbackInfo ci) {
        SkyComponentCapture.endProgram();
        GeometryMotionCapture.endProgram();
    }

    /**
     * Shader names that receive the extra shadow and lighting data. Any shader not named here
     * returns early from the three binding hooks, but it still reaches tracing and `clear`.
     */
    @Unique
    private static final Set<String> ELARIS$RECEIVER_SHADERS = Set.of(
            "rendertype_entity_solid",
            "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull",
            "rendertype_entity_translucent",
            "rendertype_entity_translucent_cull",
            "rendertype_armor_cutout_no_cull"
    );

    /**
     * The shader's name. It is matched against the receiver set and handed to mob tracing and sky
     * capture.
     */
    @Shadow @Final private String f_173300_;

    /**
     * Caches the receiver-set lookup. Because the name field is final, the cached answer stays
     * valid for the life of the instance.
     */
    @Unique
    private boolean elaris$receiverShaderResolved;

    @Unique
    private boolean elaris$receiverShader;

    /**
     * Set once `elaris$resolveUniforms` has run, so the handles below are looked up only once per
     * shader instance. Each handle may be null, and every upload checks for that first.
     */
    @Unique
    private boolean elaris$uniformsResolved;

    @Unique
    private Uniform elaris$nearMatrix;

    @Unique
    private Uniform elaris$farMatrix;

    @Unique
    private Uniform elaris$entityMatrix;

    @Unique
    private Uniform elaris$cascadeData;

    @Unique
    private Uniform elaris$biasData;

    @Unique
    private Uniform elaris$entityShadowData;

    @Unique
    private Uniform elaris$shadowEnabled;

    @Unique
    private Uniform elaris$entityShadowEnabled;

    @Unique
    private Uniform elaris$entityShadowCasterPass;

    @Unique
    private Uniform elaris$skyLightEnabled;

    @Unique
    private Uniform elaris$filterSamples;

    @Unique
    private Uniform elaris$lightDirection;

    @Unique
    private Uniform elaris$directColor;

    @Unique
    private Uniform elaris$skyAmbientColor;

    @Unique
    private Uniform elaris$groundAmbientColor;

    @Unique
    private Uniform elaris$directStrength;

    @Unique
    private Uniform elaris$ambientStrength;

    @Unique
    private Uniform elaris$vanillaBlockLightInSunShadows;

    /**
     * The key for skipping repeat uploads in `elaris$bindSkyShadowState`. A null state and a NaN
     * share are the reset values. The state used at upload is never null, so after a reset the
     * next apply always uploads.
     */
    @Unique
    private CelestiaFrameState elaris$lastUploadedState;

    @Unique
    private boolean elaris$lastUploadedActive;

    @Unique
    private boolean elaris$lastUploadedCasterPass;

    @Unique
    private float elaris$lastUploadedVanillaBlockLightInSunShadows = Float.NaN;

    /**
     * Guards the one-time lookup of raw GL locations. A location of -1 means the uniform is not
     * found in the program, and every write checks for `>= 0`.
     */
    @Unique
    private boolean elaris$localLocationsResolved;

    @Unique
    private boolean elaris$neoGpuLocationsResolved;

    @Unique
    private int elaris$localEnabledLoc;

    @Unique
    private int elaris$localReplaceLoc;

    @Unique
    private int elaris$localSoftLoc;

    @Unique
    private int elaris$localModeLoc;

    @Unique
    private int elaris$localSpreadLoc;

    @Unique
    private int elaris$localCountLoc;

    @Unique
    private int elaris$localAtlasLoc;

    @Unique
    private int elaris$localGridLoc;

    @Unique
    private int elaris$localLightsLoc;

    @Unique
    private int elaris$localRectsLoc;

    @Unique
    private int elaris$localBakedHardEnabledLoc;

    @Unique
    private int elaris$localBakedHardMinLoc;

    @Unique
    private int elaris$localBakedHardSizeLoc;

    /**
     * Six entries in the order PX, NX, PY, NY, PZ, NZ. Index i pairs with
     * `ElarisGpuShadows.bakedHardTexture(i)` when binding.
     */
    @Unique
    private int[] elaris$localBakedHardSamplerLocs;

    @Unique
    private int elaris$neoGpuEnabledLoc;

    @Unique
    private int elaris$neoGpuSamplerLoc;

    @Unique
    private int elaris$neoGpuFineScaleLoc;

    @Unique
    private int elaris$neoGpuMinLoc;

    @Unique
    private int elaris$neoGpuSizeLoc;

    @Unique
    private int elaris$neoGpuFastEnabledLoc;

    /**
     * Six entries in the same face order as the `textures` array built for the fast-light bind.
     */
    @Unique
    private int[] elaris$neoGpuFastSamplerLocs;

    /**
     * The light-data version last sent to this program. Starting at `Long.MIN_VALUE` means the
     * first active, non-baked apply sends the arrays unless the state's version happens to be that
     * value.
     */
    @Unique
    private long elaris$lastLocalVersion = Long.MIN_VALUE;

    /**
     * `require = 0` lets this injection find no target without Mixin failing. It hands the linked
     * program id to `BlockLightingManager.bind` when either the Celestia sky or block lighting is
     * turned on.
     */
    @Inject(method = "apply", at = @At("TAIL"), require = 0)
    private void elaris$uploadBlockLightTest(CallbackInfo ci) {
        if (!elaris$isReceiverShader()) {
            return;
        }
        if (ElarisShaderFeatures.neoSkyCelestiaEnabled() || BlockLightingManager.enabled()) {
            BlockLightingManager.bind(((ShaderInstance) (Object) this).m_108943_(), true);
        }
    }

    /**
     * Resolves membership once on first call and returns the cached flag after that.
     */
    @Unique
    private boolean elaris$isReceiverShader() {
        if (!elaris$receiverShaderResolved) {
            elaris$receiverShader = ELARIS$RECEIVER_SHADERS.contains(f_173300_);
            elaris$receiverShaderResolved = true;
        }
        return elaris$receiverShader;
    }

    /**
     * Injected at `HEAD`, so the uniform values and sampler textures set here are already in place
     * when the original `apply` body runs for this same call.
     */
    @Inject(method = "apply", at = @At("HEAD"))
    private void elaris$bindSkyShadowState(CallbackInfo ci) {
        if (!elaris$isReceiverShader() || !ElarisShaderFeatures.receiverBindingEnabled()) {
            return;
        }

        ShaderInstance shader = (ShaderInstance) (Object) this;
        if (!elaris$uniformsResolved) {
            elaris$resolveUniforms(shader);
        }
        // The overlay pass turns off sky shadows, entity shadows, the caster flag and sky light.
        // It also resets the skip key, so the next non-overlay apply re-uploads everything instead
        // of leaving these zeros in place.
        if (TemporalFrameSystem.isFirstPersonOverlayPass()) {
            if (elaris$shadowEnabled != null) elaris$shadowEnabled.m_142617_(0);
            if (elaris$entityShadowEnabled != null) elaris$entityShadowEnabled.m_142617_(0);
            if (elaris$entityShadowCasterPass != null) elaris$entityShadowCasterPass.m_142617_(0);
            if (elaris$skyLightEnabled != null) elaris$skyLightEnabled.m_142617_(0);
            elaris$lastUploadedState = null;
            elaris$lastUploadedActive = false;
            elaris$lastUploadedCasterPass = false;
            elaris$lastUploadedVanillaBlockLightInSunShadows = Float.NaN;
            return;
        }

        CelestiaShadowEngine system = CelestiaShadowEngine.get();
        CelestiaFrameState state = system.frameState();
        // Sky data counts as live only in the main pass, and never while any shadow capture pass
        // is running.
        boolean active = system.isMainPassActive() && !ElarisEngine.isAnyShadowCapturePass();
        boolean skyEntityCasterPass = system.isRenderingEntityShadowPass();

        // Bind the sky entity depth target while capturing sky entity shadows.
        boolean casterPass = skyEntityCasterPass || ElarisEngine.isGpuShadowAtlasCapturePass();
        if (skyEntityCasterPass) {
            system.bindEntityShadowTarget();
        }
        // The share of block light a full sun shadow takes away: the config value is the percentage
        // kept. For example, 40 takes 0.6 away. Moon light forces 0, so block light stays whole.
        float vanillaBlockLightInSunShadows = state.moonLight()
                ? 0.0f
                : 1.0f - ElarisConfig.CLIENT.vanillaBlockLightInSunShadows.get().floatValue() * 0.01f;

        // The state is compared by reference, so a new frame-state object always triggers an
        // upload even if its contents match. The entity target bind above happens before this
        // check, so it runs on every caster-pass apply.
        if (elaris$lastUploadedState == state
                && elaris$lastUploadedActive == active
                && elaris$lastUploadedCasterPass == casterPass
                && Float.compare(elaris$lastUploadedVanillaBlockLightInSunShadows, vanillaBlockLightInSunShadows) == 0) {
            return;
        }

        elaris$lastUploadedState = state;
        elaris$lastUploadedActive = active;
        elaris$lastUploadedCasterPass = casterPass;
        elaris$lastUploadedVanillaBlockLightInSunShadows = vanillaBlockLightInSunShadows;

        // Both switches are also forced off when `active` is false, whatever the state says.
        boolean enabled = active && state.enabled();
        boolean skyLightEnabled = active && state.skyLightEnabled();

        // The four sampler textures are passed on every upload, even when the features that read
        // them are off.
        shader.m_173350_("ElarisBlockOnlyLightSampler", state.blockOnlyLightTexture());
        shader.m_173350_("ElarisShadowMap0", state.nearDepthTexture());
        shader.m_173350_("ElarisShadowMap1", state.farDepthTexture());
        shader.m_173350_("ElarisEntityShadowMap", state.entityDepthTexture());

        if (elaris$nearMatrix != null) elaris$nearMatrix.m_5679_(state.nearLightFromView());
        if (elaris$farMatrix != null) elaris$farMatrix.m_5679_(state.farLightFromView());
        if (elaris$entityMatrix != null) elaris$entityMatrix.m_5679_(state.entityLightFromView());
        // Packs the cascades into one vec4: near radius, far radius, near texel size, far texel
        // size.
        if (elaris$cascadeData != null) elaris$cascadeData.m_5805_(
                state.nearRadius(), state.farRadius(), state.nearTexelSize(), state.farTexelSize()
        );
        if (elaris$biasData != null) elaris$biasData.m_5805_(
                state.baseBiasNear(), state.baseBiasFar(), state.slopeBias(), state.cascadeBlendStart()
        );
        // Entity shadows reuse the sun cascades' `slopeBias`, with their own texel size, bias and
        // radius.
        if (elaris$entityShadowData != null) elaris$entityShadowData.m_5805_(
                state.entityTexelSize(), state.entityBaseBias(), state.slopeBias(), state.entityRadius()
        );
        if (elaris$shadowEnabled != null) elaris$shadowEnabled.m_142617_(enabled ? 1 : 0);
        // The entity flag needs both `active` and the state's flag. The caster-pass flag on the
        // next line is not gated by `active`.
        if (elaris$entityShadowEnabled != null)
            elaris$entityShadowEnabled.m_142617_(active && state.entityShadowEnabled() ? 1 : 0);
        if (elaris$entityShadowCasterPass != null) elaris$entityShadowCasterPass.m_142617_(casterPass ? 1 : 0);
        if (elaris$skyLightEnabled != null) elaris$skyLightEnabled.m_142617_(skyLightEnabled ? 1 : 0);
        if (elaris$filterSamples != null) elaris$filterSamples.m_142617_(state.filterSamples());
        if (elaris$lightDirection != null) elaris$lightDirection.m_5889_(
                state.lightDirection().x,
                state.lightDirection().y,
                state.lightDirection().z
        );
        if (elaris$directColor != null) elaris$directColor.m_5889_(
                state.directColor().x,
                state.directColor().y,
                state.directColor().z
        );
        if (elaris$skyAmbientColor != null) elaris$skyAmbientColor.m_5889_(
                state.skyAmbientColor().x,
                state.skyAmbientColor().y,
                state.skyAmbientColor().z
        );
        if (elaris$groundAmbientColor != null) elaris$groundAmbientColor.m_5889_(
                state.groundAmbientColor().x,
                state.groundAmbientColor().y,
                state.groundAmbientColor().z
        );
        // Direct strength is scaled down before upload: for example, 1.0 becomes 0.7 and 2.0
        // becomes 1.4. Ambient strength goes through unscaled.
        if (elaris$directStrength != null) elaris$directStrength.m_5985_(state.directStrength() * 0.70F);
        if (elaris$ambientStrength != null) elaris$ambientStrength.m_5985_(state.ambientStrength());
        if (elaris$vanillaBlockLightInSunShadows != null)
            elaris$vanillaBlockLightInSunShadows.m_5985_(vanillaBlockLightInSunShadows);
    }

    /**
     * Checks the set directly rather than through the cached helper. It writes raw GL uniforms, so
     * it stops unless the program id is positive and the program reports a successful link.
     */
    @Inject(method = "apply", at = @At("TAIL"))
    private void elaris$bindLocalShadowState(CallbackInfo ci) {
        if (!ELARIS$RECEIVER_SHADERS.contains(f_173300_)) {
            return;
        }

        ShaderInstance shader = (ShaderInstance) (Object) this;
        int program = shader.m_108943_();
        if (program <= 0 || GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            return;
        }

        if (ElarisShaderFeatures.neoGpuVanillaReceiverEnabled()) {
            if (!elaris$neoGpuLocationsResolved) {
                // Allocated once and filled with -1 before the lookups overwrite each entry.
                if (elaris$neoGpuFastSamplerLocs == null) {
                    elaris$neoGpuFastSamplerLocs = new int[6];
                    Arrays.fill(elaris$neoGpuFastSamplerLocs, -1);
                }
                elaris$neoGpuEnabledLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuVanillaEnabled");
                elaris$neoGpuSamplerLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuVanillaVolume");
                elaris$neoGpuFastEnabledLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastShadowsEnabled");
                elaris$neoGpuFastSamplerLocs[0] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightPX");
                elaris$neoGpuFastSamplerLocs[1] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightNX");
                elaris$neoGpuFastSamplerLocs[2] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightPY");
                elaris$neoGpuFastSamplerLocs[3] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightNY");
                elaris$neoGpuFastSamplerLocs[4] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightPZ");
                elaris$neoGpuFastSamplerLocs[5] = GL20.glGetUniformLocation(program, "ElarisNeoGpuFastLightNZ");
                elaris$neoGpuFineScaleLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuVanillaFineScale");
                elaris$neoGpuMinLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuVanillaMin");
                elaris$neoGpuSizeLoc = GL20.glGetUniformLocation(program, "ElarisNeoGpuVanillaSize");
                elaris$neoGpuLocationsResolved = true;
            }
            // In the overlay pass both volume switches go to 0 and the fine scale to its neutral
            // 1. No textures are bound.
            if (TemporalFrameSystem.isFirstPersonOverlayPass()) {
                if (elaris$neoGpuEnabledLoc >= 0) {
                    GL20.glUniform1i(elaris$neoGpuEnabledLoc, 0);
                }
                if (elaris$neoGpuFastEnabledLoc >= 0) {
                    GL20.glUniform1i(elaris$neoGpuFastEnabledLoc, 0);
                }
                if (elaris$neoGpuFineScaleLoc >= 0) {
                    GL20.glUniform1i(elaris$neoGpuFineScaleLoc, 1);
                }
            } else {
                GpuFrameState neoGpu = GpuShadowVanilla.frameState();
                // Active only in the main pass with the state enabled and no shadow capture
                // running. The fast per-face lights also need their own flag.
                boolean neoGpuActive = GpuShadowVanilla.isMainPassActive()
                        && neoGpu.enabled()
                        && !ElarisEngine.isAnyShadowCapturePass();
                boolean neoGpuFastActive = neoGpuActive && neoGpu.fastShadowsEnabled();
                if (elaris$neoGpuEnabledLoc >= 0) {
                    GL20.glUniform1i(elaris$neoGpuEnabledLoc, neoGpuActive ? 1 : 0);
                }
                if (elaris$neoGpuFastEnabledLoc >= 0) {
                    GL20.glUniform1i(elaris$neoGpuFastEnabledLoc, neoGpuFastActive ? 1 : 0);
                }
                if (elaris$neoGpuFineScaleLoc >= 0) {
                    // Falls back to 1 whenever the volume is off, so the shader never sees a stale
                    // scale.
                    GL20.glUniform1i(elaris$neoGpuFineScaleLoc, neoGpuActive ? neoGpu.fineScale() : 1);
                }
                if (neoGpuActive) {
                    // The volume goes on unit 9 through the 2D bind helper, which leaves unit 9
                    // active until the reset below.
                    elaris$bindTexture(9, neoGpu.volumeTexture());
                    if (elaris$neoGpuSamplerLoc >= 0) {
                        GL20.glUniform1i(elaris$neoGpuSamplerLoc, 9);
                    }
                    if (elaris$neoGpuMinLoc >= 0) {
                        GL20.glUniform3f(elaris$neoGpuMinLoc, neoGpu.minX(), neoGpu.minY(), neoGpu.minZ());
                    }
                    if (elaris$neoGpuSizeLoc >= 0) {
                        GL20.glUniform3f(elaris$neoGpuSizeLoc, neoGpu.sizeX(), neoGpu.sizeY(), neoGpu.sizeZ());
                    }
                    if (neoGpuFastActive) {
                        // Face textures in the same PX to NZ order as the sampler locations. Index
                        // i goes to unit 10 + i, so NZ lands on 15.
                        int[] textures = new int[]{
                                neoGpu.fastLightPX(),
                                neoGpu.fastLightNX(),
                                neoGpu.fastLightPY(),
                                neoGpu.fastLightNY(),
                                neoGpu.fastLightPZ(),
                                neoGpu.fastLightNZ()
                        };
                        for (int i = 0; i < 6; i++) {
                            elaris$bindTexture3D(10 + i, textures[i]);
                            if (elaris$neoGpuFastSamplerLocs[i] >= 0) {
                                GL20.glUniform1i(elaris$neoGpuFastSamplerLocs[i], 10 + i);
                            }
                        }
                    }
                }
            }
            // Puts unit 0 back as active, since the 2D bind above leaves unit 9 selected.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }

        // With local receivers off, the method returns here and the local uniforms keep whatever
        // values they last held.
        if (!ElarisShaderFeatures.localReceiverEnabled()) {
            return;
        }

        if (!elaris$localLocationsResolved) {
            if (elaris$localBakedHardSamplerLocs == null) {
                elaris$localBakedHardSamplerLocs = new int[6];
                Arrays.fill(elaris$localBakedHardSamplerLocs, -1);
            }
            elaris$localEnabledLoc = GL20.glGetUniformLocation(program, "ElarisLocalShadowEnabled");
            elaris$localReplaceLoc = GL20.glGetUniformLocation(program, "ElarisLocalReplaceBlockLight");
            elaris$localSoftLoc = GL20.glGetUniformLocation(program, "ElarisLocalSoftShadows");
            elaris$localModeLoc = GL20.glGetUniformLocation(program, "ElarisLocalShadowMode");
            elaris$localSpreadLoc = GL20.glGetUniformLocation(program, "ElarisLocalSpreadOcclusion");
            elaris$localCountLoc = GL20.glGetUniformLocation(program, "ElarisLocalLightCount");
            elaris$localAtlasLoc = GL20.glGetUniformLocation(program, "ElarisLocalShadowAtlas");
            elaris$localGridLoc = GL20.glGetUniformLocation(program, "ElarisLocalLightGrid");
            elaris$localLightsLoc = elaris$uniformLocation(program, "ElarisLocalLights");
            elaris$localRectsLoc = elaris$uniformLocation(program, "ElarisLocalAtlasRect");
            elaris$localBakedHardEnabledLoc = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardEnabled");
            elaris$localBakedHardSamplerLocs[0] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardPX");
            elaris$localBakedHardSamplerLocs[1] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardNX");
            elaris$localBakedHardSamplerLocs[2] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardPY");
            elaris$localBakedHardSamplerLocs[3] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardNY");
            elaris$localBakedHardSamplerLocs[4] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardPZ");
            elaris$localBakedHardSamplerLocs[5] = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardNZ");
            elaris$localBakedHardMinLoc = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardMin");
            elaris$localBakedHardSizeLoc = GL20.glGetUniformLocation(program, "ElarisLocalBakedHardSize");
            elaris$localLocationsResolved = true;
        }

        // The overlay pass zeroes every local switch, count and strength, and binds no textures.
        if (TemporalFrameSystem.isFirstPersonOverlayPass()) {
            if (elaris$localEnabledLoc >= 0) {
                GL20.glUniform1i(elaris$localEnabledLoc, 0);
            }
            if (elaris$localReplaceLoc >= 0) {
                GL20.glUniform1i(elaris$localReplaceLoc, 0);
            }
            if (elaris$localCountLoc >= 0) {
                GL20.glUniform1i(elaris$localCountLoc, 0);
            }
            if (elaris$localSoftLoc >= 0) {
                GL20.glUniform1i(elaris$localSoftLoc, 0);
            }
            if (elaris$localModeLoc >= 0) {
                GL20.glUniform1i(elaris$localModeLoc, 0);
            }
            if (elaris$localSpreadLoc >= 0) {
                GL20.glUniform1f(elaris$localSpreadLoc, 0.0f);
            }
            if (elaris$localBakedHardEnabledLoc >= 0) {
                GL20.glUniform1i(elaris$localBakedHardEnabledLoc, 0);
            }
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            return;
        }

        GpuShadowFrameState state = ElarisGpuShadows.frameState();
        // Same gating as the neo GPU block: main pass only, state enabled, no shadow capture.
        boolean active = ElarisGpuShadows.isMainPassActive()
                && state.enabled()
                && !ElarisEngine.isAnyShadowCapturePass();
        // Baked-hard volumes replace the atlas path. When they are active, the light count, soft
        // shadows and atlas bindings are all switched off below.
        boolean bakedHardActive = active && ElarisGpuShadows.isBakedHardReceiverReady();

        if (elaris$localEnabledLoc >= 0) {
            GL20.glUniform1i(elaris$localEnabledLoc, active ? 1 : 0);
        }
        if (elaris$localReplaceLoc >= 0) {
            GL20.glUniform1i(elaris$localReplaceLoc, active && state.replaceBlockLight() ? 1 : 0);
        }
        if (elaris$localCountLoc >= 0) {
            // For example, 12 lights while active and not baked gives 12. The same 12 lights with
            // baked-hard active, or with `active` false, give 0.
            GL20.glUniform1i(elaris$localCountLoc, active && !bakedHardActive ? state.lightCount() : 0);
        }
        if (elaris$localSoftLoc >= 0) {
            // Soft shadows are gated only by baked-hard, not by `active`. Mode and spread are sent
            // whatever `active` is.
            GL20.glUniform1i(elaris$localSoftLoc, (!bakedHardActive && state.softShadows()) ? 1 : 0);
        }
        if (elaris$localModeLoc >= 0) {
            GL20.glUniform1i(elaris$localModeLoc, state.shadowMode());
        }
        if (elaris$localSpreadLoc >= 0) {
            GL20.glUniform1f(elaris$localSpreadLoc, state.spreadOcclusionStrength());
        }
        if (elaris$localBakedHardEnabledLoc >= 0) {
            GL20.glUniform1i(elaris$localBakedHardEnabledLoc, bakedHardActive ? 1 : 0);
        }
        if (active) {
            if (!bakedHardActive) {
                // The atlas goes on unit 7 and the light grid on unit 8. Both are 2D binds through
                // the state manager.
                elaris$bindTexture(7, state.atlasTexture());
                elaris$bindTexture(8, state.lightGridTexture());
                if (elaris$localAtlasLoc >= 0) {
                    GL20.glUniform1i(elaris$localAtlasLoc, 7);
                }
                if (elaris$localGridLoc >= 0) {
                    GL20.glUniform1i(elaris$localGridLoc, 8);
                }
            }
            // The baked-hard volumes take units 9–14, or 16–21 while the neo GPU block above binds
            // its 2D volume and 3D faces on 9 and 10–15, as one unit may not serve a 2D and a 3D
            // sampler.
            if (bakedHardActive) {
                for (int i = 0; i < 6; i++) {
                    int textureUnit = (ElarisShaderFeatures.neoGpuVanillaReceiverEnabled() ? 16 : 9) + i;
                    elaris$bindTexture3D(textureUnit, ElarisGpuShadows.bakedHardTexture(i));
                    if (elaris$localBakedHardSamplerLocs[i] >= 0) {
                        GL20.glUniform1i(elaris$localBakedHardSamplerLocs[i], textureUnit);
                    }
                }
                if (elaris$localBakedHardMinLoc >= 0) {
                    GL20.glUniform3f(elaris$localBakedHardMinLoc, ElarisGpuShadows.bakedHardMinX(), ElarisGpuShadows.bakedHardMinY(), ElarisGpuShadows.bakedHardMinZ());
                }
                if (elaris$localBakedHardSizeLoc >= 0) {
                    GL20.glUniform3f(elaris$localBakedHardSizeLoc, ElarisGpuShadows.bakedHardSizeX(), ElarisGpuShadows.bakedHardSizeY(), ElarisGpuShadows.bakedHardSizeZ());
                }
            }
            // Program uniforms keep their values between applies, so the light and rect arrays are
            // re-sent only when the version changes. The version is not recorded while baked-hard
            // volumes are in use.
            if (!bakedHardActive && elaris$lastLocalVersion != state.version()) {
                if (elaris$localLightsLoc >= 0) {
                    GL20.glUniform4fv(elaris$localLightsLoc, state.lights());
                }
                if (elaris$localRectsLoc >= 0) {
                    GL20.glUniform4fv(elaris$localRectsLoc, state.atlasRects());
                }
                elaris$lastLocalVersion = state.version();
            }
            // Restores unit 0 as active, since the 2D binds for units 7 and 8 leave unit 8
            // selected.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
    }

    /**
     * Array uniforms may be reported under `name[0]`, so that form is tried first and the bare
     * name second. It returns -1 if neither is found.
     */
    @Unique
    private static int elaris$uniformLocation(int program, String name) {
        int location = GL20.glGetUniformLocation(program, name + "[0]");
        return location >= 0 ? location : GL20.glGetUniformLocation(program, name);
    }

    /**
     * Binds through `GlStateManager`, so its cached binding state stays in step. A negative id
     * clamps to 0, which unbinds the unit. The chosen unit stays active afterwards.
     */
    @Unique
    private static void elaris$bindTexture(int unit, int textureId) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(Math.max(textureId, 0));
    }

    /**
     * Binds 3D textures with raw GL calls, outside `GlStateManager`, then selects unit 0 directly
     * again. A negative id clamps to 0.
     */
    @Unique
    private static void elaris$bindTexture3D(int unit, int textureId) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, Math.max(textureId, 0));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Looks up each handle by its uniform name. A name the shader does not define leaves a null,
     * which every upload skips. It marks resolution done, so the lookups never run again for this
     * instance.
     */
    @Unique
    private void elaris$resolveUniforms(ShaderInstance shader) {
        elaris$nearMatrix = shader.m_173348_("ElarisLightFromView0");
        elaris$farMatrix = shader.m_173348_("ElarisLightFromView1");
        elaris$entityMatrix = shader.m_173348_("ElarisEntityLightFromView");
        elaris$cascadeData = shader.m_173348_("ElarisCascadeData");
        elaris$biasData = shader.m_173348_("ElarisBiasData");
        elaris$entityShadowData = shader.m_173348_("ElarisEntityShadowData");
        elaris$shadowEnabled = shader.m_173348_("ElarisSkyShadowEnabled");
        elaris$entityShadowEnabled = shader.m_173348_("ElarisEntityShadowEnabled");
        elaris$entityShadowCasterPass = shader.m_173348_("ElarisEntityShadowCasterPass");
        elaris$skyLightEnabled = shader.m_173348_("ElarisSkyLightEnabled");
        elaris$filterSamples = shader.m_173348_("ElarisFilterSamples");
        elaris$lightDirection = shader.m_173348_("ElarisLightDirection");
        elaris$directColor = shader.m_173348_("ElarisDirectColor");
        elaris$skyAmbientColor = shader.m_173348_("ElarisSkyAmbientColor");
        elaris$groundAmbientColor = shader.m_173348_("ElarisGroundAmbientColor");
        elaris$directStrength = shader.m_173348_("ElarisDirectStrength");
        elaris$ambientStrength = shader.m_173348_("ElarisAmbientStrength");
        elaris$vanillaBlockLightInSunShadows = shader.m_173348_("ElarisVanillaBlockLightInSunShadows");
        elaris$uniformsResolved = true;
    }
}
