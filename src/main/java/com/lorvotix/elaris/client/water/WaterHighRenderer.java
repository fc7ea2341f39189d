/*
 * Drives the high-quality water path on the client through static state. beginFrame checks config,
 * GL 4.3 and 16 image units, lazily builds the wave field, body cache and caustics, and runs their
 * passes. prepareWorld captures a Frame, resolveReflections keeps only a provider result matching
 * it, and bindTerrain pushes textures and uniforms into the current program. Each step reads what
 * the previous one set. Any error releases everything, and failed stays set until reload().
 */
package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.client.pipeline.RenderPassProfiler;
import com.lorvotix.elaris.client.reflection.WaterSurfaceState;
import com.lorvotix.elaris.client.reflection.WaterTextureResources;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class WaterHighRenderer {
    private static WaterWaveField waves;
    private static WaterBodyCache bodies;
    private static WaterCaustics caustics;
    /**
     * Compared by identity with mc.f_91073_; a different object causes a full release.
     */
    private static Object level;
    /**
     * Advanced after each successful wave update and carried in the Frame, so a reflection from an
     * older wave state fails matches().
     */
    private static long waveVersion;
    /**
     * failed is set after any error, and only reload() clears it.
     */
    private static boolean active, failed;
    private static String reason = "off";
    private static WaterReflectionProvider provider = WaterReflectionProvider.SCREEN_AND_SKY;
    private static WaterReflectionProvider.Reflection reflection;
    private static WaterReflectionProvider.Frame reflectionInput;
    /**
     * Per-owner location caches. Weak keys let an owner's entry go once nothing else refers to it.
     */
    private static final WeakHashMap<Object, HashMap<String, Integer>> uniforms = new WeakHashMap<>();
    private static HashMap<String, Integer> currentUniforms;

    private WaterHighRenderer() {}
    public static boolean active() { return active; }
    /** Whether the high water shader is configured and supported; independent of {@link #active()}. */
    public static boolean requestedShader() {
        // Applies the same capability checks as beginFrame, without the surface-state and level
        // checks.
        return !failed && ElarisConfig.CLIENT.waterQuality.get() == ElarisConfig.WaterQuality.HIGH
            && GL.getCapabilities().OpenGL43 && GL43.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) >= 16;
    }
    /** Releases the high water resources and disables the path after a failure. */
    public static void disable(Throwable error) {
        release();
        failed = true;
        reason = "failed";
        LogUtils.getLogger().error("High water failed; retaining standard water", error);
    }
    public static String reason() { return reason; }
    public static long waveVersion() { return waveVersion; }
    public static float timeSeconds() { return waves == null ? 0F : waves.time(); }
    public static int fieldTexture() { return waves == null ? 0 : waves.texture(); }
    public static int causticsTexture() { return caustics == null ? 0 : caustics.texture(); }
    public static void setReflectionProvider(WaterReflectionProvider next) {
        RenderSystem.assertOnRenderThread();
        // The old provider is invalidated before the swap, and the cached reflection is dropped so
        // its result is never bound.
        provider.invalidate();
        provider = next == null ? WaterReflectionProvider.SCREEN_AND_SKY : next;
        reflection = null;
    }
    public static void changed(BlockPos position) { if (bodies != null) bodies.invalidate(position); }
    @SubscribeEvent public static void chunkLoaded(ChunkEvent.Load event) { chunkChanged(event); }
    @SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload event) { chunkChanged(event); }
    private static void chunkChanged(ChunkEvent event) {
        if (!(event.getLevel() instanceof ClientLevel current)) return;
        ChunkPos position = event.getChunk().m_7697_();
        // Invalidation is deferred through execute. bodies is checked when the task runs because a
        // release may happen in between.
        Minecraft.m_91087_().execute(() -> { if (bodies != null) bodies.invalidateChunk(current, position.f_45578_, position.f_45579_); });
    }

    /** Updates water bodies, optics, waves and caustics for the frame. */
    public static void beginFrame(Minecraft mc) {
        WaterTerrainSnapshot.beginFrame();
        // Reset every frame, so an early return or a failure leaves the path inactive with no
        // reflection.
        active = false; reflection = null;
        if (!WaterSurfaceState.enabled()
            || ElarisConfig.CLIENT.waterQuality.get() != ElarisConfig.WaterQuality.HIGH
            || mc.f_91073_ == null) {
            reason = "off";
            // waves is always created first, so if it is null there is nothing to release.
            if (waves != null) release();
            return;
        }
        // After a failure nothing is rebuilt, and reason stays "failed".
        if (failed) return;
        if (!GL.getCapabilities().OpenGL43 || GL43.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) < 16) {
            reason = "unsupported"; return;
        }
        // State restores program, image units and unit 0's array binding after all passes, and
        // also before the catch runs on an exception.
        try (var state = new WaterGpu.State()) {
            // release() sets level to null, so the new level is stored after it.
            if (level != mc.f_91073_) { release(); level = mc.f_91073_; }
            // A failing constructor lands in the catch, which releases any resources built so far.
            if (waves == null) waves = new WaterWaveField();
            if (bodies == null) bodies = new WaterBodyCache();
            if (caustics == null) caustics = new WaterCaustics();
            bodies.update(mc.f_91073_, mc.f_91063_.m_109153_().m_90583_());
            WaterOptics.update(mc);
            long wavePass = RenderPassProfiler.begin("water-waves");
            // waveVersion advances only when the wave update returns normally.
            try { waves.update(); waveVersion++; } finally { RenderPassProfiler.end(wavePass); }
            WaterSurfaceState.Light light = WaterSurfaceState.light(mc.m_91296_());
            long causticPass = RenderPassProfiler.begin("water-caustics");
            try {
                // Below a light strength of 0.001 or with caustics off, clear() runs instead, and
                // consecutive dark frames dispatch nothing.
                if (ElarisConfig.CLIENT.waterCausticsEnabled.get() && light.strength() > 0.001F) {
                    caustics.update(waves, bodies, light.direction());
                } else {
                    caustics.clear();
                }
            } finally { RenderPassProfiler.end(causticPass); }
            active = true; reason = "active";
        } catch (IOException | RuntimeException error) {
            release(); failed = true; reason = "failed";
            LogUtils.getLogger().error("High water disabled until resource reload; keeping ordinary water", error);
        }
    }

    /** Prepares underwater effects and captures the reflection input for this frame. */
    public static void prepareWorld(Minecraft mc, Matrix4f projection, Matrix4f view) {
        // Underwater preparation runs even when high water is inactive.
        UnderwaterRenderer.prepare(mc, projection, view);
        if (!active) return;
        RenderTarget main = mc.m_91385_();
        // The matrices are copied so later changes by the caller don't alter the captured frame.
        // Detail strength is 0 when detail waves are off.
        reflectionInput = new WaterReflectionProvider.Frame(CelestiaFrameCache.frameSerial(), bodies.revision(),
            waveVersion, main.f_83915_, main.f_83916_, main.m_83980_(), waves.texture(), waves.previousTexture(),
            bodies.texture(), bodies.originX(), bodies.originZ(), mc.f_91063_.m_109153_().m_90583_(),
            new Matrix4f(projection), new Matrix4f(view), waves.time(), waves.previousTime(),
            new WaterReflectionProvider.MicroRipples(WaterTextureResources.microNormalTextureId(),
                ElarisConfig.CLIENT.waterWaveStrength.get().floatValue(),
                ElarisConfig.CLIENT.waterWaveScale.get().floatValue(),
                ElarisConfig.CLIENT.waterWaveSpeed.get().floatValue(),
                ElarisConfig.CLIENT.waterDetailWaves.get()
                    ? ElarisConfig.CLIENT.waterDetailStrength.get().floatValue() : 0F,
                ElarisConfig.CLIENT.waterSpecularSharpness.get().floatValue()));
    }

    /** Asks the provider for this frame's reflection; results that do not match the frame are dropped. */
    public static void resolveReflections() {
        if (!active || reflectionInput == null) return;
        try {
            WaterReflectionProvider.Reflection next = provider.resolve(reflectionInput);
            // A result whose frame, revision, wave version or size differs (for example wave
            // version 41 against a frame at 42), or whose texture ids are zero, becomes null.
            reflection = next != null && next.matches(reflectionInput) ? next : null;
        } catch (RuntimeException error) {
            reflection = null;
            // A throwing provider is replaced by the fallback until setReflectionProvider installs
            // another.
            provider = WaterReflectionProvider.SCREEN_AND_SKY;
            LogUtils.getLogger().error("Water reflection provider failed; using SSR/sky", error);
        }
    }

    /**
     * Requires currentUniforms from bindTerrain. The cache is keyed by name only, so each owner is
     * assumed to use one program.
     */
    private static int at(int program, String name) { return currentUniforms.computeIfAbsent(name, ignored ->
        GL43.glGetUniformLocation(program, name)); }
    private static void texture(int program, String name, int unit, int target, int id) {
        GL43.glUniform1i(at(program, name), unit);
        // The sampler uniform is set even for id 0, but nothing is bound, so the unit keeps its
        // previous texture.
        if (id == 0) return;
        // Units 12 and up bypass GlStateManager, the same cutoff that TerrainScope.close uses.
        // Lower units update both GlStateManager's and GL's active unit, and 2D binds go through
        // GlStateManager so its tracked binding matches.
        if (unit >= 12) {
            GL43.glActiveTexture(GL13.GL_TEXTURE0 + unit); GL43.glBindTexture(target, id);
        } else {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GL43.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            if (target == GL11.GL_TEXTURE_2D) {
                GlStateManager._bindTexture(id);
            } else {
                GL43.glBindTexture(target, id);
            }
        }
    }

    public static void bindTerrain(Object owner) {
        // Works on whatever program is current. A program without u_ElarisWaterHigh returns before
        // any other uniform or texture is touched.
        int program = GL43.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        currentUniforms = uniforms.computeIfAbsent(owner, ignored -> new HashMap<>());
        int highLocation = at(program, "u_ElarisWaterHigh");
        if (highLocation < 0) return;
        GL43.glUniform1i(highLocation, active ? 1 : 0);
        int terrain = WaterTerrainSnapshot.texture();
        GL43.glUniform1i(at(program, "u_ElarisWaterTerrainReady"), terrain != 0 ? 1 : 0);
        // Unit layout: 15 terrain snapshot, 10 wave field and 11 body map as 2D arrays, 12
        // caustics, 13 radiance-confidence, 14 hit distance. TerrainScope saves these same units.
        texture(program, "u_ElarisWaterTerrain", 15, GL11.GL_TEXTURE_2D, terrain);
        // The active checks keep null resources from being dereferenced when the path is inactive.
        texture(program, "u_ElarisWaterField", 10, GL30.GL_TEXTURE_2D_ARRAY, active ? waves.texture() : 0);
        texture(program, "u_ElarisWaterBodies", 11, GL30.GL_TEXTURE_2D_ARRAY, active ? bodies.texture() : 0);
        texture(program, "u_ElarisWaterFocusedLight", 12, GL11.GL_TEXTURE_2D, active ? caustics.texture() : 0);
        texture(program, "u_ElarisWaterIncomingLight", 13, GL11.GL_TEXTURE_2D, reflection == null ? 0 : reflection.radianceConfidence());
        texture(program, "u_ElarisWaterIncomingDistance", 14, GL11.GL_TEXTURE_2D, reflection == null ? 0 : reflection.hitDistance());
        GL43.glUniform1i(at(program, "u_ElarisWaterIncomingReady"), reflection == null ? 0 : 1);
        Vector3f sigma = WaterOptics.absorption, scatter = WaterOptics.scattering;
        GL43.glUniform3f(at(program, "u_ElarisWaterHighAbsorption"), sigma.x, sigma.y, sigma.z);
        GL43.glUniform3f(at(program, "u_ElarisWaterHighScattering"), scatter.x, scatter.y, scatter.z);
        // Set only when active, since waves and bodies may be null otherwise.
        if (active) GL43.glUniform4f(at(program, "u_ElarisWaterDomain"), bodies.originX(), bodies.originZ(), WaterBodyCache.SIZE, waves.time());
        // Leaves unit 0 active in both GL and GlStateManager.
        GL43.glActiveTexture(GL13.GL_TEXTURE0); GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }

    /** The returned references stay owned by this class. */
    static WaterBodyCache bodies() { return bodies; }
    static WaterWaveField waves() { return waves; }

    /** Saves texture units 10-15 (two 2D-array, four 2D) and restores them on close. */
    public static TerrainScope terrainScope() { return active ? new TerrainScope() : null; }
    public static final class TerrainScope implements AutoCloseable {
        /**
         * Captured in the field initializer, before the constructor loop changes the active unit.
         */
        private final int previousActive = GL43.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int[] previous = new int[6];
        private TerrainScope() {
            for (int i = 0; i < 6; i++) {
                GL43.glActiveTexture(GL13.GL_TEXTURE10 + i);
                // Units 10 and 11 are saved as 2D-array bindings and 12 to 15 as 2D, matching
                // bindTerrain's targets.
                previous[i] = GL43.glGetInteger(i < 2 ? GL30.GL_TEXTURE_BINDING_2D_ARRAY : GL11.GL_TEXTURE_BINDING_2D);
            }
            GL43.glActiveTexture(previousActive);
        }
        @Override public void close() {
            for (int i = 0; i < 6; i++) {
                GL43.glActiveTexture(GL13.GL_TEXTURE10 + i);
                int id = previous[i];
                GL43.glBindTexture(i < 2 ? GL30.GL_TEXTURE_2D_ARRAY : GL11.GL_TEXTURE_2D,
                    id == 0 || GL43.glIsTexture(id) ? id : 0);
            }
            // GlStateManager is told only about units below 12, consistent with texture().
            if (previousActive < GL13.GL_TEXTURE12) {
                GlStateManager._activeTexture(previousActive);
            }
            GL43.glActiveTexture(previousActive);
        }
    }

    public static void release() {
        // failed and reason are left unchanged here; disable, reload and beginFrame set them.
        active = false; level = null; reflection = null; reflectionInput = null;
        uniforms.clear();
        currentUniforms = null;
        // An invalidation failure swaps in the fallback provider so the teardown still completes.
        try { provider.invalidate(); } catch (RuntimeException error) {
            provider = WaterReflectionProvider.SCREEN_AND_SKY;
            LogUtils.getLogger().warn("Water reflection provider invalidation failed", error);
        }
        if (caustics != null) caustics.close();
        if (waves != null) waves.close();
        if (bodies != null) bodies.close();
        caustics = null; waves = null; bodies = null;
        UnderwaterRenderer.invalidate();
        WaterTerrainSnapshot.release();
    }
    /**
     * Clearing failed lets the next beginFrame rebuild everything.
     */
    public static void reload() { release(); failed = false; reason = "off"; }
}
