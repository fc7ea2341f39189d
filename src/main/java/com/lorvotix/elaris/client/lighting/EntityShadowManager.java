package com.lorvotix.elaris.client.lighting;

import com.lorvotix.elaris.client.pipeline.DepthOnlyTarget;

import net.minecraft.client.Minecraft;

/**
 * The sky entity shadow map: the depth target CelestiaShadowEngine's entity shadow pass draws the
 * entities around the camera into. clear frees it; the next pass makes it again.
 */
public final class EntityShadowManager {
    private static final EntityShadowManager INSTANCE = new EntityShadowManager();
    private DepthOnlyTarget target;

    private EntityShadowManager() {}

    public static EntityShadowManager get() {
        return INSTANCE;
    }

    /** The map at size x size texels, made or resized as needed. */
    public DepthOnlyTarget target(int size) {
        if (target == null) {
            target = new DepthOnlyTarget(size, size);
        } else if (target.f_83915_ != size) {
            target.m_83941_(size, size, Minecraft.f_91002_);
        }
        return target;
    }

    /** The map's depth texture, 0 while there is none. */
    public int texture() {
        return target == null ? 0 : target.m_83980_();
    }

    /** Frees the map. Safe to repeat. */
    public void clear() {
        if (target != null) target.m_83930_();
        target = null;
    }
}
