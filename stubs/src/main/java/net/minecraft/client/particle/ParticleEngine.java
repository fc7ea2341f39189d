package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only the level it belongs to. */
public class ParticleEngine {
    private ClientLevel level;

    public void m_107342_(ClientLevel level) {
        this.level = level;
    }
}
