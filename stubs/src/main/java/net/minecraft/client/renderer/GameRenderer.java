package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModLoader;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: the main camera, the
 * solid entity shader, and the level pass of a frame (projection, camera, clear, level).
 */
public class GameRenderer {
    private static ShaderInstance entitySolidShader;

    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    /** The game's solid entity program, null until the shaders are loaded. */
    public static ShaderInstance entitySolidShader() {
        return entitySolidShader;
    }

    /**
     * As at a resource reload: loads the game's shaders, then lets the mods register theirs;
     * returns the names of the shaders the mods registered.
     */
    public List<String> reloadShaders(ResourceProvider provider) throws IOException {
        if (entitySolidShader != null) {
            entitySolidShader.close();
        }
        entitySolidShader = new ShaderInstance(provider, new ResourceLocation("minecraft", "rendertype_entity_solid"),
                DefaultVertexFormat.f_85817_);
        RegisterShadersEvent event = new RegisterShadersEvent(provider);
        ModLoader.get().postEvent(event);
        return event.registered();
    }

    /** Sets the projection and the camera's view, clears the main target and renders the level. */
    public void renderLevel(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        var target = minecraft.m_91385_();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0),
                (float) target.f_83915_ / target.f_83916_, 0.05F, 256F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
        var position = mainCamera.m_90583_();
        Matrix4f modelView = new Matrix4f()
                .rotateX((float) Math.toRadians(mainCamera.m_90589_()))
                .rotateY((float) Math.toRadians(mainCamera.m_90590_() + 180F))
                .translate((float) -position.f_82479_, (float) -position.f_82480_, (float) -position.f_82481_);
        RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
        RenderSystem.applyModelViewMatrix();
        target.m_83931_(0.55F, 0.7F, 1F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        minecraft.f_91060_.renderLevel(mainCamera, projection, modelView);
    }
}
