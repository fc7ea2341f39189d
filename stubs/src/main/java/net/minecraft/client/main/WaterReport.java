package net.minecraft.client.main;

import com.lorvotix.elaris.client.pipeline.SharedPostResources;
import com.lorvotix.elaris.client.reflection.PlanarReflectionManager;
import com.lorvotix.elaris.client.reflection.ScreenSpaceReflectionSystem;
import com.lorvotix.elaris.client.reflection.SsrConsumer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceRenderer;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.reflection.WaterTextureResources;
import com.lorvotix.elaris.client.water.UnderwaterRenderer;
import com.lorvotix.elaris.client.water.WaterHighRenderer;
import com.lorvotix.elaris.client.water.WaterReflectionProvider;
import com.lorvotix.elaris.client.water.WaterTerrainSnapshot;
import com.lorvotix.elaris.client.weather.WetSurfaceRenderer;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.mixin.sky.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Part of the stand-in client (Main), standing in for no host type: the report's water lines, read
 * from Elaris's water classes (their private state by reflection, as the report of the block light
 * test does) and from the GL objects they hold.
 */
final class WaterReport {
    private WaterReport() {
    }

    /** Level 0 of a 2D or 2D array texture as RGBA floats, or null for no texture. */
    static float[] texture(int target, int id) {
        if (id <= 0) {
            return null;
        }
        GL11.glBindTexture(target, id);
        int size = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH) * GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT)
                * Math.max(1, GL11.glGetTexLevelParameteri(target, 0, GL30.GL_TEXTURE_DEPTH));
        float[] values = new float[size * 4];
        GL11.glGetTexImage(target, 0, GL11.GL_RGBA, GL11.GL_FLOAT, values);
        GL11.glBindTexture(target, 0);
        return values;
    }

    /** The largest change between two readings of a texture, or a note when one is missing. */
    private static String change(float[][] readings) {
        if (readings[0] == null || readings[1] == null || readings[0].length != readings[1].length) {
            return "not there in both frames";
        }
        float most = 0F;
        for (int i = 0; i < readings[0].length; i++) most = Math.max(most, Math.abs(readings[0][i] - readings[1][i]));
        return "largest change over the last frame " + most;
    }

    static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The high water's body cache: its water columns and those without cached sunlight (layer 1, green). */
    static void bodies(String when) throws ReflectiveOperationException {
        Method bodies = WaterHighRenderer.class.getDeclaredMethod("bodies");
        bodies.setAccessible(true);
        Object cache = bodies.invoke(null);
        if (cache == null) {
            System.out.println("[client] water body cache " + when + ": none (high water is " + WaterHighRenderer.reason() + ")");
            return;
        }
        Method texture = cache.getClass().getDeclaredMethod("texture");
        texture.setAccessible(true);
        int originX = (int) field(cache, cache.getClass(), "originX"), originZ = (int) field(cache, cache.getClass(), "originZ");
        float[] texels = texture(GL30.GL_TEXTURE_2D_ARRAY, (int) texture.invoke(cache));
        int water = 0;
        List<String> dark = new ArrayList<>();
        for (int i = 0; i < 128 * 128; i++) {
            if (texels[i * 4 + 2] == 0F) continue;
            water++;
            if (texels[(128 * 128 + i) * 4 + 1] == 0F) {
                dark.add((originX + ((i % 128 - originX) & 127)) + "," + (originZ + ((i / 128 - originZ) & 127)));
            }
        }
        System.out.println("[client] water body cache " + when + ": " + water + " water columns, cached sunlight 0 at " + dark
                + ", 1 at the other " + (water - dark.size()));
    }

    static void report(Minecraft minecraft, Path out, float[][] waves, float[][] caustics) throws Exception {
        var sections = ((SodiumWorldRendererAccessor) minecraft.f_91060_.sodium$getWorldRenderer()).elaris$getRenderSectionManager();
        var ssr = ScreenSpaceReflectionSystem.settings(SsrConsumer.WATER);
        System.out.println("[client] water: quality " + ElarisConfig.CLIENT.waterQuality.get() + ", custom water "
                + WaterSurfaceState.enabled() + ", visible " + WaterSurfaceRenderer.hasVisibleWater(sections) + ", scaled pass drawn "
                + WaterSurfaceState.resolvedReady() + ", high water " + WaterHighRenderer.reason() + ", water SSR " + ssr.enabled()
                + " (" + ssr.coarseSteps() + " + " + ssr.refinementSteps() + " steps)");
        RenderTarget target = (RenderTarget) field(null, SharedPostResources.class, "waterTarget");
        System.out.println("[client] water targets: render target " + (target == null ? "none" : "colour " + target.m_83975_()
                + ", depth " + target.m_83980_() + ", " + target.f_83915_ + "x" + target.f_83916_ + " (" + write(target, out, "water") + ")")
                + "; opaque colour copy " + (SharedPostResources.getWaterOpaqueColorTextureId() > 0 ? "yes" : "none")
                + "; terrain background " + (WaterTerrainSnapshot.texture() > 0 ? "texture " + WaterTerrainSnapshot.texture() : "none")
                + "; micro normals " + (field(null, WaterTextureResources.class, "microNormal")));
        if (WaterHighRenderer.active()) {
            float[] light = caustics[1];
            float focus = 0F, most = 0F;
            for (int i = 0; i < light.length; i += 4) {
                focus += light[i];
                most = Math.max(most, light[i]);
            }
            System.out.println("[client] high water: wave field " + WaterHighRenderer.fieldTexture() + ", " + change(waves) + "; caustics "
                    + WaterHighRenderer.causticsTexture() + ", mean focus " + focus / (light.length / 4) + ", brightest " + most + ", " + change(caustics));
        }
        WaterReflectionProvider.Reflection reflection = (WaterReflectionProvider.Reflection) field(null, WaterHighRenderer.class, "reflection");
        RenderTarget planar = (RenderTarget) field(PlanarReflectionManager.get(), PlanarReflectionManager.class, "target");
        System.out.println("[client] planar reflection: " + (reflection == null ? "none" : "colour " + reflection.radianceConfidence()
                + ", depth " + reflection.hitDistance() + ", " + reflection.width() + "x" + reflection.height() + " (" + write(planar, out, "reflection")
                + ", upside down)"));
        System.out.println("[client] underwater optics prepared " + UnderwaterRenderer.prepared() + ", camera in "
                + minecraft.f_91063_.m_109153_().m_167685_());
        bodies("after the frames");
        System.out.println("[client] wet surfaces " + ElarisConfig.CLIENT.wetEnabled.get() + ", rain " + minecraft.f_91073_.m_46722_(0F)
                + ": " + ((List<?>) field(null, WetSurfaceRenderer.class, "patches")).size() + " puddle patches");
    }

    /** Writes the target's colour next to the frame's PNG as NAME.png; returns where. */
    private static String write(RenderTarget target, Path out, String name) throws Exception {
        Path file = out.resolveSibling(name + ".png");
        try (NativeImage image = Screenshot.m_92279_(target)) {
            image.m_85056_(file.toFile());
        }
        return "written to " + file.getFileName();
    }

    /** How many textures, framebuffers, buffers and programs are alive (names 1 to 4096). */
    static String glObjects() {
        int textures = 0, framebuffers = 0, buffers = 0, programs = 0;
        for (int name = 1; name <= 4096; name++) {
            textures += GL11.glIsTexture(name) ? 1 : 0;
            framebuffers += GL30.glIsFramebuffer(name) ? 1 : 0;
            buffers += GL15.glIsBuffer(name) ? 1 : 0;
            programs += GL20.glIsProgram(name) ? 1 : 0;
        }
        return textures + " textures, " + framebuffers + " framebuffers, " + buffers + " buffers, " + programs + " programs";
    }
}
