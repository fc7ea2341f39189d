package me.jellysquid.mods.sodium.client.render.chunk.shader;

import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformInt;
import me.jellysquid.mods.sodium.client.gl.shader.uniform.GlUniformMatrix4f;

import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface: the
 * terrain program's uniforms. The program must use u_ProjectionMatrix, u_ModelViewMatrix and u_BlockTex.
 */
public class ChunkShaderInterface {
    private final GlUniformMatrix4f uniformProjectionMatrix;
    private final GlUniformMatrix4f uniformModelViewMatrix;
    private final GlUniformInt uniformBlockTex;

    public ChunkShaderInterface(ShaderBindingContext context, ChunkShaderOptions options) {
        this.uniformProjectionMatrix = context.bindUniform("u_ProjectionMatrix", GlUniformMatrix4f::new);
        this.uniformModelViewMatrix = context.bindUniform("u_ModelViewMatrix", GlUniformMatrix4f::new);
        this.uniformBlockTex = context.bindUniform("u_BlockTex", GlUniformInt::new);
    }

    /** Called with the program bound, before drawing; the block atlas is expected on texture unit 0. */
    public void setupState() {
        uniformBlockTex.setInt(0);
    }

    public void setProjectionMatrix(Matrix4fc matrix) {
        uniformProjectionMatrix.set(matrix);
    }

    public void setModelViewMatrix(Matrix4fc matrix) {
        uniformModelViewMatrix.set(matrix);
    }
}
