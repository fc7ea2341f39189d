package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModLoader;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: the main camera, the
 * entity and armor shaders, and the level part of a frame (projection, camera, level, hand).
 */
public class GameRenderer {
    /** The far plane: four times a render distance of four chunks. */
    static final float FAR = 256F;
    private static final List<String> ENTITY_SHADERS = List.of("rendertype_entity_solid", "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull", "rendertype_entity_translucent", "rendertype_entity_translucent_cull",
            "rendertype_armor_cutout_no_cull");
    private static final Map<String, ShaderInstance> entityShaders = new LinkedHashMap<>();

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    /** The programs the mods registered at the last reload; this renderer owns and closes them. */
    private final List<ShaderInstance> modShaders = new ArrayList<>();

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** The game's solid entity program, null until the shaders are loaded. */
    public static ShaderInstance entitySolidShader() {
        return entityShaders.get("rendertype_entity_solid");
    }

    /** Stand-in hook: the game's entity and armor programs. */
    public static Collection<ShaderInstance> entityShaders() {
        return entityShaders.values();
    }

    /**
     * As at a resource reload: closes the programs of the last reload, loads the game's shaders,
     * then lets the mods register theirs; returns the names of the shaders the mods registered.
     */
    public List<String> reloadShaders(ResourceProvider provider) throws IOException {
        entityShaders.values().forEach(ShaderInstance::close);
        entityShaders.clear();
        modShaders.forEach(ShaderInstance::close);
        modShaders.clear();
        for (String name : ENTITY_SHADERS) {
            entityShaders.put(name, new ShaderInstance(provider, new ResourceLocation("minecraft", name), DefaultVertexFormat.f_85812_));
        }
        RegisterShadersEvent event = new RegisterShadersEvent(provider);
        ModLoader.get().postEvent(event);
        modShaders.addAll(event.registered());
        return modShaders.stream().map(ShaderInstance::getName).toList();
    }

    /** The game's frame: the level, when asked for and there is one (the GUI is the stand-in client's). */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && Minecraft.m_91087_().f_91073_ != null) {
            renderLevel(partialTick, nanoTime, new PoseStack());
        }
    }

    /**
     * As the game's renderLevel: the projection, the camera's rotation on the pose stack (the
     * level is drawn relative to the camera), the level, then the hand.
     */
    public void renderLevel(float partialTick, long finishNanos, PoseStack poseStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        var window = minecraft.m_91268_();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_()),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, FAR);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
        if (minecraft.m_91092_() != null) {
            // In a world opened from the title screen the camera is set up from the player's eyes, as
            // the game's is; the stand-in client's own level keeps the camera its arguments placed.
            Vec3 eye = minecraft.f_91074_.m_20182_();
            mainCamera.place(eye.f_82479_, eye.f_82480_ + minecraft.f_91074_.m_20192_(), eye.f_82481_,
                    minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_());
        }
        poseStack.m_85850_().m_252922_()
                .rotateX((float) Math.toRadians(mainCamera.m_90589_()))
                .rotateY((float) Math.toRadians(mainCamera.m_90590_() + 180F));
        RenderSystem.setInverseViewRotationMatrix(new Matrix3f(poseStack.m_85850_().m_252922_()).invert());
        minecraft.f_91060_.m_109599_(poseStack, partialTick, finishNanos, false, mainCamera, this, lightTexture, projection);
        renderItemInHand(poseStack, mainCamera, partialTick);
    }

    /** Draws the first-person hand and item; the stand-in player holds nothing, so nothing is drawn. */
    private void renderItemInHand(PoseStack poseStack, Camera camera, float partialTick) {
    }
}
