/*
 * Hooks the chunk shader renderer to capture surface data during terrain passes. During shader
 * creation, two extra fragment outputs are bound to draw buffers 1 and 2. When a pass begins,
 * solid starts terrain capture for motion and sky components, and solid and cutout open material
 * surface capture. Each active capture then receives the current GL program and the active chunk
 * program. When any pass ends, all three captures are closed.
 */
package com.lorvotix.elaris.mixin.sky;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lorvotix.elaris.client.engine.SkyComponentCapture;
import com.lorvotix.elaris.client.material.MaterialSurfaceBuffer;
import com.lorvotix.elaris.client.temporal.GeometryMotionCapture;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShaderChunkRenderer.class, remap = false)
public abstract class EmbeddiumSurfaceCaptureMixin {

    @Shadow
    protected GlProgram<ChunkShaderInterface> activeProgram;

    /**
     * Wraps every bindFragmentData call in createShader and chains the two extra bindings after
     * the original one. Its name and index pass through unchanged, and the extra names must match
     * outputs the fragment shader declares.
     */
    @WrapOperation(method = "createShader", at = @At(
            value = "INVOKE",
            target = "Lme/jellysquid/mods/sodium/client/gl/shader/GlProgram$Builder;bindFragmentData(Ljava/lang/String;I)Lme/jellysquid/mods/sodium/client/gl/shader/GlProgram$Builder;"
    ))
    private GlProgram.Builder elaris$bindSurfaceOutputs(GlProgram.Builder builder, String name, int index,
                                                        Operation<GlProgram.Builder> original) {
        return original.call(builder, name, index)
                .bindFragmentData("ElarisSurfaceNormal", 1)
                .bindFragmentData("ElarisSurfaceReflection", 2);
    }

    @Inject(method = "begin", at = @At("RETURN"))
    private void elaris$beginSurfaceCapture(TerrainRenderPass pass, CallbackInfo ci) {
        // Terrain capture starts on the solid pass, before the capturing and active checks below,
        // so those checks already see it on that pass.
        if (pass == DefaultTerrainRenderPasses.SOLID) {
            GeometryMotionCapture.startTerrain();
            SkyComponentCapture.startTerrain();
        }
        if (pass == DefaultTerrainRenderPasses.SOLID || pass == DefaultTerrainRenderPasses.CUTOUT) {
            MaterialSurfaceBuffer.beginCapture();
        }
        if (SkyComponentCapture.capturing()) {
            // At RETURN the pass's program is bound, so querying GL_CURRENT_PROGRAM returns the
            // program used for this pass's draws.
            SkyComponentCapture.beforeProgram(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), "terrain", activeProgram);
        }
        if (GeometryMotionCapture.active()) {
            GeometryMotionCapture.beforeProgram(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), null, activeProgram);
        }
    }

    @Inject(method = "end", at = @At("HEAD"))
    private void elaris$endSurfaceCapture(TerrainRenderPass pass, CallbackInfo ci) {
        // At HEAD, before the renderer's own end logic. These calls are made for every pass,
        // including ones that never began a capture.
        GeometryMotionCapture.endProgram();
        SkyComponentCapture.endProgram();
        MaterialSurfaceBuffer.endCapture();
    }
}
