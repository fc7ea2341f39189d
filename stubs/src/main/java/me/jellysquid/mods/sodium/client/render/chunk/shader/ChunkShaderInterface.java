package me.jellysquid.mods.sodium.client.render.chunk.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformFloat4v;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformInt;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformMatrix4f;

import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface: the
 * terrain program's uniforms. The program must use u_ProjectionMatrix, u_ModelViewMatrix, u_BlockTex and,
 * as Sodium's fog component sets them from the render system's fog, u_FogColor, u_FogStart, u_FogEnd
 * and u_FogShape.
 */
public class ChunkShaderInterface {
    private final GlUniformMatrix4f uniformProjectionMatrix;
    private final GlUniformMatrix4f uniformModelViewMatrix;
    private final GlUniformInt uniformBlockTex;
    private final GlUniformFloat4v uniformFogColor;
    private final GlUniformFloat uniformFogStart;
    private final GlUniformFloat uniformFogEnd;
    private final GlUniformInt uniformFogShape;

    public ChunkShaderInterface(ShaderBindingContext context, ChunkShaderOptions options) {
        this.uniformProjectionMatrix = context.bindUniform("u_ProjectionMatrix", GlUniformMatrix4f::new);
        this.uniformModelViewMatrix = context.bindUniform("u_ModelViewMatrix", GlUniformMatrix4f::new);
        this.uniformBlockTex = context.bindUniform("u_BlockTex", GlUniformInt::new);
        this.uniformFogColor = context.bindUniform("u_FogColor", GlUniformFloat4v::new);
        this.uniformFogStart = context.bindUniform("u_FogStart", GlUniformFloat::new);
        this.uniformFogEnd = context.bindUniform("u_FogEnd", GlUniformFloat::new);
        this.uniformFogShape = context.bindUniform("u_FogShape", GlUniformInt::new);
    }

    /** Called with the program bound, before drawing; the block atlas is expected on texture unit 0. */
    public void setupState() {
        uniformBlockTex.setInt(0);
        uniformFogColor.set(RenderSystem.getShaderFogColor());
        uniformFogStart.setFloat(RenderSystem.getShaderFogStart());
        uniformFogEnd.setFloat(RenderSystem.getShaderFogEnd());
        uniformFogShape.setInt(RenderSystem.getShaderFogShape().m_202324_());
    }

    public void setProjectionMatrix(Matrix4fc matrix) {
        uniformProjectionMatrix.set(matrix);
    }

    public void setModelViewMatrix(Matrix4fc matrix) {
        uniformModelViewMatrix.set(matrix);
    }
}
