package com.lorvotix.elaris.client.shadow.celestia;

import com.lorvotix.elaris.client.atmosphere.CelestialPath;
import com.lorvotix.elaris.client.engine.ElarisEngine;
import com.lorvotix.elaris.client.lighting.EntityShadowManager;
import com.lorvotix.elaris.client.lighting.LightingQualityState;
import com.lorvotix.elaris.client.pipeline.DepthOnlyTarget;
import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.shadow.ShadowVolumes;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.BufferUtils;

/**
 * Sun and moon shadows: renders the shadow maps from the light's view and hands them to the
 * terrain and entity shaders. Before each level draw (ElarisEngine) the near and far cascades are
 * fitted around the view frustum up to NEAR_DISTANCE and FAR_DISTANCE, and the entity map around
 * the camera, all looking along CelestialPath's light direction (the moon's while it lights the
 * world). A cascade is drawn again, through the game's level render as a shadow capture pass, when
 * its fit or the camera's position changed or a chunk under it did; the entity map every frame, as
 * entities move. Sky light (skyLight) turns it on, skyEntities the entity map, and
 * realisticRenderScale sizes the maps.
 */
public final class CelestiaShadowEngine {
    static final float NEAR_DISTANCE = 24.0F;
    static final float FAR_DISTANCE = 96.0F;
    static final float ENTITY_RADIUS = 20.0F;
    /** How far towards the light beyond a map's box casters are still drawn, in blocks. */
    static final float CASTER_RANGE = 64.0F;
    private static final float NEAR_PLANE = 0.05F;
    private static final int CASCADE_SIZE = 2048;
    private static final int ENTITY_SIZE = 1024;
    /** Takes the light's clip space to the maps' texture space. */
    private static final Matrix4fc TEXTURE = new Matrix4f().translate(0.5F, 0.5F, 0.5F).scale(0.5F);
    private static final CelestiaShadowEngine INSTANCE = new CelestiaShadowEngine();

    private final DepthOnlyTarget[] cascades = new DepthOnlyTarget[2];
    /** Per cascade: the light matrix and the camera position it was last drawn with. */
    private final Matrix4f[] drawnMatrix = new Matrix4f[2];
    private final Vec3[] drawnCamera = new Vec3[2];
    /** Per cascade: the world x and z its casters spread around, and how far (markChunkDirty). */
    private final float[][] footprint = new float[2][3];
    private final boolean[] dirty = {true, true};
    private Matrix4f entityMatrix = new Matrix4f();
    private CelestiaFrameState state = CelestiaFrameState.DISABLED;
    private int entitySize = ENTITY_SIZE;
    private int lut;
    private int blockOnly;
    private boolean active;
    private boolean rebuilding;
    private boolean entityPass;

    private CelestiaShadowEngine() {}

    public static CelestiaShadowEngine get() {
        return INSTANCE;
    }

    /** True while a shadow map is being redrawn; terrain drawn then is a shadow caster. */
    public boolean isRebuildingShadowMap() {
        return rebuilding;
    }

    /** True while the entity shadow map is being drawn. */
    public boolean isRenderingEntityShadowPass() {
        return entityPass;
    }

    /**
     * True once this frame's maps are ready for the receivers of the main level draw, and not while
     * a shadow capture pass draws the level: capture passes draw with the receivers off.
     */
    public boolean isMainPassActive() {
        return active && !ElarisEngine.isAnyShadowCapturePass();
    }

    /** True while the terrain samples the maps inline: sky light on with no GPU or local receiver. */
    public boolean isInlineTerrainPassActive() {
        return isMainPassActive() && !ElarisShaderFeatures.neoGpuVanillaReceiverEnabled() && !ElarisShaderFeatures.localReceiverEnabled();
    }

    /** This frame's receiver state; never null. */
    public CelestiaFrameState frameState() {
        return state;
    }

    /** The near cascade's light matrix for positions relative to the camera (texture space). */
    public Matrix4fc nearLightFromWorldRelative() {
        return drawnMatrix[0] == null ? new Matrix4f() : drawnMatrix[0];
    }

    public Matrix4fc farLightFromWorldRelative() {
        return drawnMatrix[1] == null ? new Matrix4f() : drawnMatrix[1];
    }

    public Matrix4fc entityLightFromWorldRelative() {
        return entityMatrix;
    }

    /** Binds the entity shadow map for drawing while the entity shadow pass captures entities. */
    public void bindEntityShadowTarget() {
        if (entityPass) EntityShadowManager.get().target(entitySize).m_83947_(true);
    }

    /** Marks the cascades whose casters may stand on the chunk column for redrawing. */
    public void markChunkDirty(int chunkX, int chunkZ) {
        for (int i = 0; i < 2; i++) {
            float dx = chunkX * 16 + 8 - footprint[i][0];
            float dz = chunkZ * 16 + 8 - footprint[i][1];
            if (dx * dx + dz * dz < (footprint[i][2] + 12F) * (footprint[i][2] + 12F)) dirty[i] = true;
        }
    }

    public void markAllDirty() {
        dirty[0] = dirty[1] = true;
    }

    /** The maps belong to the last level: frees them; the next frame draws the new level's. */
    public void onWorldChanged(@Nullable ClientLevel level) {
        release();
    }

    public void close() {
        release();
    }

    /**
     * Before the level draw, with the view's rotation and projection: fits and draws the maps that
     * changed, then publishes the frame state. Frees everything while sky light is off.
     */
    public void renderShadowMaps(Minecraft mc, Camera camera, Matrix4fc view, Matrix4fc projection) {
        ClientLevel level = mc.f_91073_;
        if (!ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyLightEnabled) || level == null || !level.m_6042_().f_223549_()) {
            release();
            return;
        }
        CelestialPath.State path = CelestiaFrameCache.celestial(level, mc.getPartialTick());
        CelestiaLighting.State light = CelestiaFrameCache.lighting(level, mc.getPartialTick());
        Vec3 direction = path.activeDirection();
        Vector3f toLight = new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
        float scale = ElarisConfig.CLIENT.realisticShadowsRenderScale.get().floatValue();
        int size = Math.round(CASCADE_SIZE * scale);
        entitySize = Math.round(ENTITY_SIZE * scale);
        Vec3 position = camera.m_90583_();
        Matrix4f[][] fits = {cascade(view, projection, toLight, NEAR_DISTANCE), cascade(view, projection, toLight, FAR_DISTANCE)};
        for (int i = 0; i < 2; i++) {
            Matrix4f matrix = lightFromWorldRelative(fits[i]);
            if (cascades[i] == null || cascades[i].f_83915_ != size) {
                if (cascades[i] != null) cascades[i].m_83930_();
                cascades[i] = new DepthOnlyTarget(size, size);
                dirty[i] = true;
            }
            if (dirty[i] || !matrix.equals(drawnMatrix[i]) || !position.equals(drawnCamera[i])) {
                draw(cascades[i], fits[i], false);
                drawnMatrix[i] = matrix;
                drawnCamera[i] = position;
                dirty[i] = false;
                Vector3f centre = new Matrix4f(matrix).invert().transformProject(new Vector3f(0.5F));
                footprint[i][0] = (float) position.f_82479_ + centre.x;
                footprint[i][1] = (float) position.f_82481_ + centre.z;
                footprint[i][2] = 1F / fits[i][1].m00() + CASTER_RANGE;
            }
        }
        boolean entities = ElarisConfig.isFeatureEnabled(ElarisConfig.CLIENT.skyEntityShadowsEnabled);
        Matrix4f[] entityFit = around(toLight, new Vector3f(), ENTITY_RADIUS);
        entityMatrix = lightFromWorldRelative(entityFit);
        if (entities) {
            draw(EntityShadowManager.get().target(entitySize), entityFit, true);
        } else {
            EntityShadowManager.get().clear();
        }
        Vector3f skyAmbient = new Vector3f(light.skyAmbientColor());
        if (lut == 0 || !skyAmbient.equals(state.skyAmbientColor())) uploadLightmaps(skyAmbient);
        Matrix4f fromView = new Matrix4f(view).invert();
        CelestiaFrameState next = new CelestiaFrameState(true, light.enabled(), entities, path.usingMoon(), lut, blockOnly,
                cascades[0].m_83980_(), cascades[1].m_83980_(), EntityShadowManager.get().texture(),
                LightingQualityState.high() ? 16 : 4, NEAR_DISTANCE, FAR_DISTANCE, texel(fits[0], size), texel(fits[1], size),
                bias(fits[0], size), bias(fits[1], size), 2.0F, 0.8F, texel(entityFit, entitySize), bias(entityFit, entitySize),
                ENTITY_RADIUS, new Matrix4f(drawnMatrix[0]).mul(fromView), new Matrix4f(drawnMatrix[1]).mul(fromView),
                new Matrix4f(entityMatrix).mul(fromView), toLight, new Vector3f(light.directColor()), skyAmbient,
                new Vector3f(light.groundAmbientColor()), light.directStrength() * light.visibility(), 1.0F);
        if (!next.equals(state)) state = next;
        active = true;
    }

    /** The light's view and projection for a cascade: a box around the view frustum up to distance. */
    static Matrix4f[] cascade(Matrix4fc view, Matrix4fc projection, Vector3fc toLight, float distance) {
        Matrix4f inverseProjection = new Matrix4f(projection).invert();
        Matrix4f inverseView = new Matrix4f(view).invert();
        Vector3f[] corners = new Vector3f[8];
        Vector3f centre = new Vector3f();
        for (int i = 0; i < 8; i++) {
            Vector3f corner = inverseProjection.transformProject(new Vector3f((i & 1) * 2 - 1, (i >> 1 & 1) * 2 - 1, 1F));
            corner.mul((i < 4 ? NEAR_PLANE : distance) / -corner.z);
            corners[i] = inverseView.transformPosition(corner);
            centre.add(corners[i]);
        }
        centre.div(8F);
        float radius = 0F;
        for (Vector3f corner : corners) radius = Math.max(radius, corner.distance(centre));
        return around(toLight, centre, radius);
    }

    /**
     * The light's view (a rotation: positions stay relative to the camera) and an orthographic
     * projection of the sphere around centre, reaching CASTER_RANGE further towards the light.
     */
    static Matrix4f[] around(Vector3fc toLight, Vector3fc centre, float radius) {
        boolean vertical = Math.abs(toLight.y()) > 0.99F;
        Matrix4f lightView = new Matrix4f().setLookAt(0F, 0F, 0F, -toLight.x(), -toLight.y(), -toLight.z(),
                0F, vertical ? 0F : 1F, vertical ? 1F : 0F);
        Vector3f c = lightView.transformPosition(new Vector3f(centre));
        Matrix4f projection = new Matrix4f().setOrtho(c.x - radius, c.x + radius, c.y - radius, c.y + radius,
                -c.z - radius - CASTER_RANGE, -c.z + radius);
        return new Matrix4f[]{lightView, projection};
    }

    /** Positions relative to the camera to the map's texture space. */
    static Matrix4f lightFromWorldRelative(Matrix4f[] fit) {
        return new Matrix4f(TEXTURE).mul(fit[1]).mul(fit[0]);
    }

    /** Blocks per texel. */
    private static float texel(Matrix4f[] fit, int size) {
        return 2F / fit[1].m00() / size;
    }

    /** A texel and a half of depth, in the map's depth units. */
    private static float bias(Matrix4f[] fit, int size) {
        return 1.5F * texel(fit, size) * Math.abs(fit[1].m22()) / 2F;
    }

    private void draw(RenderTarget target, Matrix4f[] fit, boolean entity) {
        rebuilding = true;
        entityPass = entity;
        try {
            ElarisEngine.renderCapturePass(target, fit[0], fit[1], false);
        } finally {
            rebuilding = false;
            entityPass = false;
        }
    }

    /**
     * The two 16x16 lightmaps over (block, sky) light: block light in the game's warm tint alone,
     * and with the sky ambient added for the sky-only receivers.
     */
    private void uploadLightmaps(Vector3f sky) {
        ByteBuffer celestial = BufferUtils.createByteBuffer(16 * 16 * 4);
        ByteBuffer blocks = BufferUtils.createByteBuffer(16 * 16 * 4);
        for (int s = 0; s < 16; s++) {
            for (int b = 0; b < 16; b++) {
                float block = brightness(b);
                Vector3f color = new Vector3f(block, block * ((block * 0.6F + 0.4F) * 0.6F + 0.4F), block * (block * block * 0.6F + 0.4F));
                put(blocks, color);
                put(celestial, color.fma(brightness(s), sky));
            }
        }
        lut = ShadowVolumes.upload(lut, 16, 16, 0, celestial.flip());
        blockOnly = ShadowVolumes.upload(blockOnly, 16, 16, 0, blocks.flip());
    }

    /** The game's light curve: level 15 is 1, level 7 about a fifth. */
    private static float brightness(int level) {
        float f = level / 15F;
        return f / (4F - 3F * f);
    }

    private static void put(ByteBuffer buffer, Vector3f color) {
        buffer.put((byte) Math.round(Math.min(1F, color.x) * 255F)).put((byte) Math.round(Math.min(1F, color.y) * 255F))
                .put((byte) Math.round(Math.min(1F, color.z) * 255F)).put((byte) 255);
    }

    private void release() {
        for (int i = 0; i < 2; i++) {
            if (cascades[i] != null) cascades[i].m_83930_();
            cascades[i] = null;
            drawnMatrix[i] = null;
            dirty[i] = true;
        }
        EntityShadowManager.get().clear();
        lut = ShadowVolumes.delete(lut);
        blockOnly = ShadowVolumes.delete(blockOnly);
        state = CelestiaFrameState.DISABLED;
        active = false;
    }
}
