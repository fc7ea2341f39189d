package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, tags and flags; no physics. */
public abstract class Entity {
    public float f_19859_;
    public float f_19860_;

    protected Level level;
    protected float eyeHeight;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private final Set<String> tags = new HashSet<>();
    private UUID uuid = UUID.randomUUID();
    private boolean noGravity;
    private boolean invulnerable;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    /** The code skips entities for which this is true; the stand-in has no such entities. */
    public boolean m_142038_() {
        return false;
    }

    public void m_146870_() {
        removed = true;
    }

    public boolean m_213877_() {
        return removed;
    }

    public int m_146903_() {
        return (int) Math.floor(position.f_82479_);
    }

    public int m_146904_() {
        return (int) Math.floor(position.f_82480_);
    }

    public int m_146907_() {
        return (int) Math.floor(position.f_82481_);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    /**
     * Stores any value, where the game ignores a non-finite rotation and keeps the old one;
     * m_146926_ is the same.
     */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    /**
     * No cap here, where the game refuses to add a tag once an entity has 1024.
     */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** Stand-in hook: the entity's UUID (the game's setUUID), so a player keeps one on the server and client. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20256_(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }
}
