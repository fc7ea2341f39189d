package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModLoader;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: the main camera, the
 * solid entity shader, and the level pass of a frame (projection, camera, clear, level).
 */
public class GameRenderer {
    /** The far plane: four times a render distance of four chunks. */
    private static final float FAR = 256F;
    private static ShaderInstance entitySolidShader;

    private final Camera mainCamera = new Camera();
    /** The programs the mods registered at the last reload; this renderer owns and closes them. */
    private final List<ShaderInstance> modShaders = new ArrayList<>();

    public Camera m_109153_() {
        return mainCamera;
    }

    /** The game's solid entity program, null until the shaders are loaded. */
    public static ShaderInstance entitySolidShader() {
        return entitySolidShader;
    }

    /**
     * As at a resource reload: closes the programs of the last reload, loads the game's shaders,
     * then lets the mods register theirs; returns the names of the shaders the mods registered.
     */
    public List<String> reloadShaders(ResourceProvider provider) throws IOException {
        if (entitySolidShader != null) {
            entitySolidShader.close();
        }
        modShaders.forEach(ShaderInstance::close);
        modShaders.clear();
        entitySolidShader = new ShaderInstance(provider, new ResourceLocation("minecraft", "rendertype_entity_solid"),
                DefaultVertexFormat.f_85817_);
        RegisterShadersEvent event = new RegisterShadersEvent(provider);
        ModLoader.get().postEvent(event);
        modShaders.addAll(event.registered());
        return modShaders.stream().map(ShaderInstance::getName).toList();
    }

    /** Sets the projection and the camera's view, clears the main target and renders the level. */
    public void renderLevel(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        var target = minecraft.m_91385_();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0),
                (float) target.f_83915_ / target.f_83916_, 0.05F, FAR);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
        var position = mainCamera.m_90583_();
        Matrix4f modelView = new Matrix4f()
                .rotateX((float) Math.toRadians(mainCamera.m_90589_()))
                .rotateY((float) Math.toRadians(mainCamera.m_90590_() + 180F))
                .translate((float) -position.f_82479_, (float) -position.f_82480_, (float) -position.f_82481_);
        RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
        RenderSystem.applyModelViewMatrix();
        // As the game's fog renderer: the fog takes the sky's colour, the clear colour is the fog's,
        // and terrain fog ends at the render distance (a quarter of the far plane).
        Vec3 sky = minecraft.f_91073_ != null ? minecraft.f_91073_.m_171660_(position, partialTick) : new Vec3(0, 0, 0);
        RenderSystem.setShaderFogColor((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, 1F);
        RenderSystem.setShaderFogStart(FAR / 4F - Math.max(4F, Math.min(64F, FAR / 40F)));
        RenderSystem.setShaderFogEnd(FAR / 4F);
        target.m_83931_((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        minecraft.f_91060_.renderLevel(mainCamera, projection, modelView);
    }
}
