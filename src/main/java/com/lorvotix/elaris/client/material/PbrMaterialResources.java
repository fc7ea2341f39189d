/*
 * Builds two GPU textures, a normal atlas and a specular atlas, that follow the block atlas
 * layout. Their contents come from optional pack maps with "_n" and "_s" suffixes or from built-in
 * per-block values. beginFrame runs on the render thread: it reacts to config changes, submits one
 * background build per epoch and uploads the finished Prepared result, which build hands over
 * under LOCK. releaseResources bumps epoch, so builds already running discard their output.
 * Animated sprites keep their frames in memory, and updateFrame re-uploads one sprite region with
 * a CPU-built mip chain.
 */
package com.lorvotix.elaris.client.material;

import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.pipeline.TextureUploadState;
import com.lorvotix.elaris.config.ElarisConfig;
import com.lorvotix.elaris.config.ElarisConfig.PbrMode;
import com.lorvotix.elaris.mixin.TextureAtlasAccessor;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

import static org.lwjgl.opengl.GL30.*;

/**
 * Subscribes on the client mod bus so atlasReloaded receives stitch events; all state is static
 * and, apart from epoch, completed and failed, is touched only on the render thread.
 */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PbrMaterialResources {
    /**
     * Packed by rgba with red in the low byte, so (128, 128, 255) is the tangent-space normal
     * pointing straight out of the surface.
     */
    private static final int FLAT_NORMAL = rgba(128, 128, 255, 255);
    private static final Object LOCK = new Object();
    /**
     * One daemon thread with a queue of one; DiscardOldestPolicy drops a waiting build when a
     * newer one is submitted, so at most one build runs and one waits.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), runnable -> {
        Thread thread = new Thread(runnable, "Elaris-Material-Loading");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Volatile because the worker reads it without LOCK while checking for cancellation; it is
     * only incremented under LOCK.
     */
    private static volatile long epoch;
    /**
     * A finished build waiting for upload, guarded by LOCK; the worker sets it and beginFrame
     * takes it and sets it back to null.
     */
    private static Prepared completed;
    /**
     * The uploaded result, kept for its animation frames and animationBytes.
     */
    private static Prepared active;
    /**
     * Set once a build has been submitted for the current epoch, so each epoch submits at most one
     * build.
     */
    private static boolean requested;
    /**
     * Volatile because the worker sets it; while it is set, beginFrame does no work.
     */
    private static volatile boolean failed;
    /**
     * The last frame reported for each sprite, so a newly uploaded result can start on the frame
     * already showing.
     */
    private static final Map<ResourceLocation, Integer> currentFrames = new HashMap<>();
    /**
     * GL texture ids, where 0 means none is allocated.
     */
    private static int normalTexture;
    private static int specularTexture;
    private static ElarisConfig.PbrMode mode = ElarisConfig.PbrMode.OFF;
    private static int limit;
    /**
     * Access-ordered because of the third constructor argument, so iteration starts at the least
     * recently used chain, which animationScratch evicts first.
     */
    private static final LinkedHashMap<Long, NativeImage[]> animationScratch = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Total bytes of all cached scratch chains, at 4 bytes per pixel.
     */
    private static long scratchBytes;

    private PbrMaterialResources() {}

    public static boolean enabled() {
        return ElarisConfig.isEnabled() && ElarisConfig.CLIENT.pbrMode.get() != ElarisConfig.PbrMode.OFF;
    }
    /**
     * Both ids must be set, because beginFrame assigns them one after the other.
     */
    public static boolean ready() { return normalTexture > 0 && specularTexture > 0; }
    public static boolean isLoading() { return enabled() && !ready() && !failed; }
    public static int normalTexture() { return normalTexture; }
    public static int specularTexture() { return specularTexture; }

    @SubscribeEvent
    public static void atlasReloaded(TextureStitchEvent.Post event) {
        // Only the block atlas triggers a rebuild; releasing first clears requested, so the next
        // beginFrame builds against the new layout.
        if (TextureAtlas.f_118259_.equals(event.getAtlas().m_118330_())) {
            releaseResources();
            ElarisEngine.onBlockAtlasLoaded(event.getAtlas());
        }
    }

    /**
     * Called each frame on the render thread, because it uploads textures and queries GL limits.
     */
    public static void beginFrame() {
        PbrMode next = enabled() ? ElarisConfig.CLIENT.pbrMode.get() : PbrMode.OFF;
        int nextLimit = ElarisConfig.CLIENT.pbrTextureLimit.get();
        // A change of mode or limit discards everything; the epoch bump also makes a running build
        // drop its result.
        if (mode != next || limit != nextLimit) {
            releaseResources();
            mode = next;
            limit = nextLimit;
        }
        if (next == PbrMode.OFF || failed) return;

        Prepared result;
        // Taking and clearing completed under the lock gives this thread sole ownership, so the
        // worker cannot publish into the slot at the same moment.
        synchronized (LOCK) { result = completed; completed = null; }
        if (result != null) {
            try {
                // If the specular upload throws, the normal id is already stored, and the catch
                // frees it through releaseResources.
                normalTexture = upload(result.normalAtlas, result.mips, true);
                specularTexture = upload(result.specularAtlas, result.mips, false);
                // The CPU copies are freed and nulled once uploaded, so a later result.close skips
                // them.
                result.normalAtlas.close();
                result.specularAtlas.close();
                result.normalAtlas = null;
                result.specularAtlas = null;
                active = result;
                // updateFrame calls releaseResources when it fails, which clears active, so the
                // loop stops instead of touching closed frames.
                for (ResourceLocation name : active.animations.keySet()) {
                    updateFrame(name, currentFrames.getOrDefault(name, 0));
                    if (active != result) break;
                }
            } catch (RuntimeException | OutOfMemoryError error) {
                // failed is set after releaseResources, because releaseResources resets it to
                // false.
                result.close();
                releaseResources();
                failed = true;
                LogUtils.getLogger().warn("Elaris material upload failed; ordinary textures remain active", error);
            }
        }
        if (failed) return;
        if (!requested) {
            requested = true;
            Minecraft mc = Minecraft.m_91087_();
            TextureAtlas atlas = mc.m_91304_().m_119428_(TextureAtlas.f_118259_);
            TextureAtlasAccessor access = (TextureAtlasAccessor) atlas;
            List<Region> regions = new ArrayList<>();
            // Sprite geometry is captured here on the render thread so the worker never touches
            // the live atlas.
            for (ResourceLocation name : atlas.getTextureLocations()) {
                TextureAtlasSprite sprite = atlas.m_118316_(name);
                regions.add(new Region(name, sprite.m_174743_(), sprite.m_174744_(),
                        sprite.m_245424_().m_246492_(), sprite.m_245424_().m_245330_(),
                        sprite.m_245424_().getOriginalImage().m_84982_()));
            }
            // The epoch at submission lets the worker tell whether its output is still wanted.
            long generation = epoch;
            int width = access.elaris$width();
            int height = access.elaris$height();
            int mips = access.elaris$mipLevel();
            // The configured limit is capped by the GL maximum texture size, which has to be
            // queried where the GL context is current.
            int safeLimit = Math.min(nextLimit, GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE));
            var manager = mc.m_91098_();
            WORKER.execute(() -> build(manager, regions, width, height, mips, safeLimit, next, generation));
        }
    }

    /**
     * Runs on the worker thread and builds both atlases in CPU memory; result stays non-null until
     * it is published, so the finally block frees it on every early exit.
     */
    private static void build(ResourceManager manager, List<Region> regions, int width, int height,
                              int mips, int maxSize, PbrMode mode, long generation) {
        Prepared result = null;
        try {
            // True only in LABPBR mode when at least one sprite has an _n or _s map; otherwise no
            // maps are read and the atlas holds built-in values only.
            boolean canAnimate = mode == PbrMode.LABPBR && regions.stream().anyMatch(region ->
                    manager.m_213713_(mapLocation(region.name, "_n")).isPresent()
                            || manager.m_213713_(mapLocation(region.name, "_s")).isPresent());
            // The divisor doubles until the larger side fits; for example, an 8192-wide atlas with
            // a 2048 limit goes 1, 2, 4 when maps exist, while 16 already gives 512 without them.
            int divisor = canAnimate ? 1 : 16;
            while (Math.max(width, height) / divisor > maxSize) divisor *= 2;
            int w = Math.max(1, width / divisor);
            int h = Math.max(1, height / divisor);
            // The divisor is a power of two, so its trailing zeros count the halvings, and each
            // halving removes one mip level; for example, 4 mips at divisor 4 leaves 2.
            int levels = canAnimate ? Math.max(0, mips - Integer.numberOfTrailingZeros(divisor)) : 0;
            result = new Prepared(null, null, levels, divisor);
            result.normalAtlas = new NativeImage(w, h, false);
            result.specularAtlas = new NativeImage(w, h, false);
            // Both atlases are first given a base value over the full 0,0,w,h rectangle, so texels
            // between sprites hold a flat normal and stone's built-in material.
            result.normalAtlas.m_84997_(0, 0, w, h, FLAT_NORMAL);
            result.specularAtlas.m_84997_(0, 0, w, h,
                    builtin(new ResourceLocation("minecraft", "block/stone")));
            for (Region region : regions) {
                // A cancelled build stops here, and the outer finally frees its partial result.
                if (generation != epoch) return;
                NativeImage normals = null;
                NativeImage specular = null;
                MaterialFrames frames = null;
                try {
                    normals = canAnimate ? read(manager, region.name, "_n") : null;
                    specular = canAnimate ? read(manager, region.name, "_s") : null;
                    frames = new MaterialFrames(region, normals, specular,
                            builtin(region.name), divisor);
                    // The maps now belong to frames, so they are nulled to keep the finally block
                    // from closing them.
                    normals = null;
                    specular = null;
                    // Frame 0 is written at the sprite's scaled position.
                    frames.copyFrame(result.normalAtlas, result.specularAtlas, 0);
                    long frameBytes = frames.bytes();
                    // Animated frames are kept only while their total stays within 64 MiB; other
                    // frames are closed by the finally block once frame 0 is copied.
                    if (frames.animated()
                            && result.animationBytes + frameBytes <= 64L * 1024 * 1024) {
                        result.animations.put(region.name, frames);
                        result.animationBytes += frameBytes;
                        frames = null;
                    }
                } finally {
                    if (frames != null) frames.close();
                    if (normals != null) normals.close();
                    if (specular != null) specular.close();
                }
            }
            synchronized (LOCK) {
                // A result from an older epoch is not published and is closed in the finally
                // block.
                if (generation == epoch) {
                    completed = result;
                    result = null;
                }
            }
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            synchronized (LOCK) {
                // Only a current build reports failure, so a cancelled one cannot block the build
                // that replaced it.
                if (generation == epoch) {
                    failed = true;
                    LogUtils.getLogger().warn("Elaris material loading failed; ordinary textures remain active", error);
                }
            }
        } finally {
            if (result != null) result.close();
        }
    }

    /**
     * Returns null when the map is absent or cannot be decoded; callers then fall back to a flat
     * normal or built-in material values.
     */
    private static NativeImage read(ResourceManager manager, ResourceLocation name, String suffix)
            throws IOException {
        Optional<Resource> resource = manager.m_213713_(mapLocation(name, suffix));
        if (resource.isEmpty()) return null;
        try (InputStream stream = resource.get().m_215507_()) {
            return NativeImage.m_85048_(NativeImage.Format.RGBA, stream);
        } catch (IOException | IllegalArgumentException error) {
            // Pack maps are optional; skip an unusable one instead of failing the whole atlas.
            LogUtils.getLogger().warn("Skipping invalid PBR map {}: {}",
                    mapLocation(name, suffix), error.getMessage());
            return null;
        }
    }

    private static ResourceLocation mapLocation(ResourceLocation name, String suffix) {
        // Keeps the first component and wraps the second, so block/stone with suffix _n becomes
        // textures/block/stone_n.png.
        return new ResourceLocation(name.m_135827_(), "textures/" + name.m_135815_() + suffix + ".png");
    }

    /**
     * Allocates level 0 with no data (offset 0L), checks the allocated width, then fills the
     * texture; on any failure the id is released before rethrowing.
     */
    private static int upload(NativeImage pixels, int mips, boolean normals) {
        int id = TextureUtil.generateTextureId();
        try (TextureUploadState state = new TextureUploadState()) {
            state.bind(id);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, pixels.m_84982_(), pixels.m_85084_(), 0,
                    GL_RGBA, GL_UNSIGNED_BYTE, 0L);
            // A width that differs from the request means the driver did not allocate the storage.
            if (glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH) != pixels.m_84982_()) {
                throw new IllegalStateException("GPU could not allocate the material atlas");
            }
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, mips);
            pixels.m_85040_(0, 0, 0, false);
            // Mipmaps are generated from level 0, so they must come after the pixel upload.
            if (mips > 0) glGenerateMipmap(GL_TEXTURE_2D);
            // Normals use linear filtering, while specular uses nearest, so packed material values
            // are not blended between texels.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,
                    mips == 0 ? GL_NEAREST : normals ? GL_LINEAR_MIPMAP_LINEAR : GL_NEAREST_MIPMAP_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, normals ? GL_LINEAR : GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        } catch (RuntimeException | OutOfMemoryError error) {
            TextureUtil.releaseTextureId(id);
            throw error;
        }
        return id;
    }

    /**
     * Records the sprite's frame and, when that sprite is animated in the active result and its
     * frame changed, re-uploads its region in both textures.
     */
    public static void updateFrame(ResourceLocation name, int frame) {
        // Frames are only tracked while enabled; untracked sprites start from frame zero.
        if (enabled()) currentFrames.put(name, frame);
        // Before an upload completes, only the frame is recorded, and beginFrame replays it after
        // upload.
        if (active == null || !ready()) return;
        MaterialFrames frames = active.animations.get(name);
        if (frames == null || frames.frame == frame) return;
        frames.frame = frame;
        NativeImage[] scratch;
        try {
            // Returns null when the chain would exceed the scratch budget; the code then falls
            // back to allocating images for this call.
            scratch = animationScratch(frames.w, frames.h, active.mips);
        } catch (RuntimeException | OutOfMemoryError error) {
            releaseResources();
            failed = true;
            LogUtils.getLogger().warn("Elaris material animation scratch allocation failed", error);
            return;
        }
        if (scratch != null) {
            try {
                // scratch[0] is reused for specular only after the normal upload has finished
                // reading it.
                frames.copySingleFrame(scratch[0], frame, true);
                uploadRegion(normalTexture, scratch[0], frames.x, frames.y, active.mips, true, scratch);
                frames.copySingleFrame(scratch[0], frame, false);
                uploadRegion(specularTexture, scratch[0], frames.x, frames.y,
                        active.mips, false, scratch);
            } catch (RuntimeException | OutOfMemoryError error) {
                releaseResources();
                failed = true;
                LogUtils.getLogger().warn("Elaris material animation failed", error);
            }
            return;
        }
        // These images are allocated per call and freed by try-with-resources.
        try (NativeImage normal = new NativeImage(frames.w, frames.h, false);
             NativeImage specular = new NativeImage(frames.w, frames.h, false)) {
            frames.copyFrame(normal, specular, frame, 0, 0);
            uploadRegion(normalTexture, normal, frames.x, frames.y, active.mips, true);
            uploadRegion(specularTexture, specular, frames.x, frames.y, active.mips, false);
        } catch (RuntimeException | OutOfMemoryError error) {
            releaseResources();
            failed = true;
            LogUtils.getLogger().warn("Elaris material animation failed; ordinary textures remain active", error);
        }
    }

    private static void uploadRegion(int texture, NativeImage image, int x, int y,
                                     int levels, boolean normals) {
        uploadRegion(texture, image, x, y, levels, normals, null);
    }

    /**
     * Uploads the region and its mip chain, downsampling each level on the CPU
     * by averaging 2x2 pixel blocks.
     */
    private static void uploadRegion(int texture, NativeImage image, int x, int y,
                                     int levels, boolean normals, NativeImage[] scratch) {
        NativeImage current = image;
        try (TextureUploadState state = new TextureUploadState()) {
            state.bind(texture);
            // Level n is written at the region offset shifted right by n, so x 48 becomes 12 at
            // level 2.
            for (int mip = 0; mip <= levels; mip++) {
                current.m_85013_(mip, x >> mip, y >> mip, 0, 0,
                        current.m_84982_(), current.m_85084_(), false, false, false, false);
                // Stops after the last level, or when either side is below 2 and cannot be halved
                // again.
                if (mip == levels || current.m_84982_() < 2 || current.m_85084_() < 2) break;
                // Without scratch, each level is allocated here and owned by this method; with
                // scratch, it is the pre-sized image at index mip + 1.
                NativeImage next = scratch == null
                        ? new NativeImage(Math.max(1, current.m_84982_() / 2),
                        Math.max(1, current.m_85084_() / 2), false) : scratch[mip + 1];
                try {
                    for (int py = 0; py < next.m_85084_(); py++) {
                        for (int px = 0; px < next.m_84982_(); px++) {
                            int red = 0, green = 0, blue = 0, alpha = 0;
                            for (int dy = 0; dy < 2; dy++) {
                                for (int dx = 0; dx < 2; dx++) {
                                    int pixel = current.m_84985_(px * 2 + dx, py * 2 + dy);
                                    red += pixel & 0xff;
                                    green += pixel >>> 8 & 0xff;
                                    blue += pixel >>> 16 & 0xff;
                                    // The unsigned shift keeps alpha in 0 to 255 instead of
                                    // extending the sign bit.
                                    alpha += pixel >>> 24;
                                }
                            }
                            // Integer division truncates, so channel values 255, 255, 254 and 254
                            // average to 1018 / 4 = 254.
                            next.m_84988_(px, py, rgba(red / 4, green / 4, blue / 4, alpha / 4));
                        }
                    }
                } catch (RuntimeException | OutOfMemoryError error) {
                    if (scratch == null) next.close();
                    throw error;
                }
                // Frees only intermediate levels this method allocated, never the caller's image
                // or scratch images.
                if (current != image && scratch == null) current.close();
                current = next;
            }
            // Filters are set again after the upload, using the same rule as upload.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,
                    levels == 0 ? GL_NEAREST : normals ? GL_LINEAR_MIPMAP_LINEAR : GL_NEAREST_MIPMAP_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, normals ? GL_LINEAR : GL_NEAREST);
        } finally {
            if (current != image && scratch == null) current.close();
        }
    }

    private static NativeImage[] animationScratch(int width, int height, int mips) {
        // Width goes in the high 32 bits and height in the low 32 bits, so each size has its own
        // cached chain.
        long key = ((long) width << 32) | (height & 0xffff_ffffL);
        NativeImage[] found = animationScratch.get(key);
        if (found != null) return found;
        int count = 1;
        int w = width;
        int h = height;
        // Counts the levels uploadRegion will need; 16x16 with 2 mips gives 3 images (16, 8 and 4
        // pixels wide) and 1024 + 256 + 64 = 1344 bytes.
        long bytes = (long) w * h * 4;
        while (count <= mips && w >= 2 && h >= 2) {
            w = Math.max(1, w / 2); h = Math.max(1, h / 2);
            bytes += (long) w * h * 4;
            count++;
        }
        // The budget is the smaller of 8 MiB and whatever animation frames leave of 64 MiB, never
        // negative.
        long budget = Math.min(8L * 1024 * 1024,
                Math.max(0L, 64L * 1024 * 1024 - active.animationBytes));
        if (bytes > budget) return null;
        var iterator = animationScratch.entrySet().iterator();
        // Least recently used chains are evicted until the new chain fits and fewer than 8 remain.
        while (iterator.hasNext() && (scratchBytes + bytes > budget || animationScratch.size() >= 8)) {
            NativeImage[] old = iterator.next().getValue();
            for (NativeImage image : old) {
                scratchBytes -= (long) image.m_84982_() * image.m_85084_() * 4;
                image.close();
            }
            iterator.remove();
        }
        NativeImage[] created = new NativeImage[count];
        w = width; h = height;
        try {
            for (int i = 0; i < count; i++) {
                created[i] = new NativeImage(w, h, false);
                w = Math.max(1, w / 2); h = Math.max(1, h / 2);
            }
        } catch (RuntimeException | OutOfMemoryError error) {
            // Partially built chains are freed before rethrowing, so nothing is left outside the
            // cache.
            for (NativeImage image : created) if (image != null) image.close();
            throw error;
        }
        animationScratch.put(key, created);
        scratchBytes += bytes;
        return created;
    }

    /**
     * Must run on the render thread. Bumping epoch under LOCK makes the worker's check-and-publish
     * see either the old or the new epoch, never a mix.
     */
    public static void releaseResources() {
        RenderSystem.assertOnRenderThread();
        synchronized (LOCK) {
            epoch++;
            if (completed != null) completed.close();
            completed = null;
        }
        if (active != null) active.close();
        for (NativeImage[] images : animationScratch.values())
            for (NativeImage image : images) image.close();
        animationScratch.clear();
        scratchBytes = 0;
        active = null;
        currentFrames.clear();
        if (normalTexture > 0) TextureUtil.releaseTextureId(normalTexture);
        if (specularTexture > 0) TextureUtil.releaseTextureId(specularTexture);
        normalTexture = specularTexture = 0;
        // Resetting failed and requested lets the next beginFrame start a fresh build.
        failed = false;
        requested = false;
    }

    /**
     * Packs smoothness into red, reflectance into green and porosity into blue, with alpha 0. The
     * first matching substring wins, so oxidized copper gives 50, 10, 0. Copper ore and
     * non-minecraft names keep the defaults 24, 10, 32.
     */
    static int builtin(ResourceLocation name) {
        String path = name.m_135815_();
        int smoothness = 24, reflectance = 10, porosity = 32;
        if ("minecraft".equals(name.m_135827_())) {
            if (path.contains("iron_block")) { smoothness = 180; reflectance = 230; porosity = 0; }
            else if (path.contains("gold_block")) { smoothness = 205; reflectance = 231; porosity = 0; }
            else if (path.contains("copper") && !path.contains("ore")) {
                smoothness = path.contains("oxidized") ? 50 : 160;
                reflectance = path.contains("oxidized") ? 10 : 234;
                porosity = 0;
            } else if (path.contains("glass") || path.contains("ice") || path.contains("diamond_block")
                    || path.contains("emerald_block")) { smoothness = 220; reflectance = 10; porosity = 0; }
            else if (path.contains("polished") || path.contains("quartz")) { smoothness = 125; reflectance = 10; porosity = 6; }
            else if (path.contains("leaves")) { smoothness = 50; porosity = 128; }
            else if (path.contains("sand") || path.contains("dirt")) porosity = 64;
            else if (path.contains("wood") || path.contains("planks") || path.contains("log")) porosity = 12;
        }
        return rgba(smoothness, reflectance, porosity, 0);
    }

    /**
     * Red is the lowest byte; each argument is expected in 0 to 255, because larger values would
     * spill into the next channel.
     */
    private static int rgba(int r, int g, int b, int a) { return r | g << 8 | b << 16 | a << 24; }
    /**
     * The sprite's position and size in atlas pixels, plus sheetWidth, the width of its full
     * source image.
     */
    private record Region(ResourceLocation name, int x, int y, int width, int height, int sheetWidth) {}

    /**
     * Owned by the worker until published, then by the render thread; close also frees every kept
     * animation.
     */
    private static final class Prepared implements AutoCloseable {
        NativeImage normalAtlas, specularAtlas;
        final int mips;
        final int divisor;
        long animationBytes;
        final Map<ResourceLocation, MaterialFrames> animations = new HashMap<>();
        Prepared(NativeImage normal, NativeImage specular, int mips, int divisor) {
            normalAtlas = normal; specularAtlas = specular; this.mips = mips; this.divisor = divisor;
        }
        @Override public void close() {
            if (normalAtlas != null) normalAtlas.close();
            if (specularAtlas != null) specularAtlas.close();
            animations.values().forEach(MaterialFrames::close);
            animations.clear();
        }
    }

    /**
     * One sprite's optional normal and specular maps, resampled to atlas scale, with x, y, w and h
     * as the sprite's scaled rectangle.
     */
    private static final class MaterialFrames implements AutoCloseable {
        final Region region;
        NativeImage normal;
        NativeImage specular;
        final int fallback;
        final int x;
        final int y;
        final int w;
        final int h;
        /**
         * The frame last uploaded; updateFrame compares against it to skip redundant uploads.
         */
        int frame;

        MaterialFrames(Region region, NativeImage normal, NativeImage specular, int fallback, int divisor) {
            this.region = region;
            this.normal = normal;
            this.specular = specular;
            this.fallback = fallback;
            // Scaled by the same divisor as the atlas, with each size kept at 1 or more.
            x = region.x / divisor;
            y = region.y / divisor;
            w = Math.max(1, region.width / divisor);
            h = Math.max(1, region.height / divisor);
            try {
                this.normal = compact(this.normal);
                this.specular = compact(this.specular);
            } catch (RuntimeException | OutOfMemoryError error) {
                close();
                throw error;
            }
        }

        long bytes() {
            return (normal == null ? 0L : (long) normal.m_84982_() * normal.m_85084_() * 4)
                    + (specular == null ? 0L : (long) specular.m_84982_() * specular.m_85084_() * 4);
        }

        /**
         * Shrinks a map so each frame is w by h, using nearest-pixel sampling. A 64x256 map for a
         * 16-pixel sprite has 64x64 frames in 4 rows and becomes 16x64. Maps that are not larger
         * are returned as they are.
         */
        private NativeImage compact(NativeImage image) {
            if (image == null) return null;
            int fw = frameWidth(image);
            int fh = frameHeight(image);
            int columns = Math.max(1, image.m_84982_() / fw);
            int rows = Math.max(1, image.m_85084_() / fh);
            if (columns * w >= image.m_84982_() && rows * h >= image.m_85084_()) return image;
            NativeImage scaled = new NativeImage(columns * w, rows * h, false);
            try {
                for (int y = 0; y < scaled.m_85084_(); y++)
                    for (int x = 0; x < scaled.m_84982_(); x++)
                        scaled.m_84988_(x, y, image.m_84985_(
                                Math.min(image.m_84982_() - 1, x * fw / w),
                                Math.min(image.m_85084_() - 1, y * fh / h)));
            } catch (RuntimeException | OutOfMemoryError error) {
                scaled.close();
                throw error;
            }
            image.close();
            return scaled;
        }

        boolean animated() { return frameCount(normal) > 1 || frameCount(specular) > 1; }
        private int frameWidth(NativeImage image) {
            // The sprite width is scaled by the map's size relative to the sprite sheet, so a
            // higher-resolution map gets proportionally wider frames.
            return Math.max(1, region.width * image.m_84982_() / region.sheetWidth);
        }
        private int frameHeight(NativeImage image) {
            // Frame height keeps the sprite's aspect ratio.
            return Math.max(1, frameWidth(image) * region.height / region.width);
        }
        private int frameCount(NativeImage image) {
            // A missing map counts as one frame.
            return image == null ? 1 : Math.max(1, (image.m_84982_() / frameWidth(image))
                    * (image.m_85084_() / frameHeight(image)));
        }
        void copyFrame(NativeImage normalAtlas, NativeImage specularAtlas, int frame) {
            copyFrame(normalAtlas, specularAtlas, frame, x, y);
        }
        /**
         * Writes one channel's frame at 0,0 of target, for region uploads.
         */
        void copySingleFrame(NativeImage target, int frame, boolean normals) {
            for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) {
                int pixel = sample(normals ? normal : specular, frame, px, py,
                        normals ? FLAT_NORMAL : fallback);
                // A fully opaque specular alpha is replaced by 0, as in copyFrame; other alpha
                // values pass through.
                if (!normals && pixel >>> 24 == 255) pixel &= 0xff_ffff;
                target.m_84988_(px, py, pixel);
            }
        }

        void copyFrame(NativeImage normalAtlas, NativeImage specularAtlas, int frame, int x, int y) {
            for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) {
                normalAtlas.m_84988_(x + px, y + py, sample(normal, frame, px, py, FLAT_NORMAL));
                int spec = sample(specular, frame, px, py, fallback);
                if (spec >>> 24 == 255) spec &= 0xff_ffff;
                specularAtlas.m_84988_(x + px, y + py, spec);
            }
        }

        /**
         * Returns the fallback for a missing map. Frames are laid out row by row, so with 2
         * columns, frame 3 is column 1, row 1; an out-of-range frame uses frame 0.
         */
        private int sample(NativeImage image, int frame, int px, int py, int fallback) {
            if (image == null) return fallback;
            int fw = frameWidth(image);
            int fh = frameHeight(image);
            int columns = Math.max(1, image.m_84982_() / fw);
            int index = frame >= 0 && frame < frameCount(image) ? frame : 0;
            int sx = (index % columns) * fw + Math.min(fw - 1, px * fw / w);
            int sy = (index / columns) * fh + Math.min(fh - 1, py * fh / h);
            return image.m_84985_(Math.min(image.m_84982_() - 1, sx), Math.min(image.m_85084_() - 1, sy));
        }

        @Override public void close() {
            if (normal != null) normal.close();
            if (specular != null) specular.close();
        }
    }
}
