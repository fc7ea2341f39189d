package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's level over the
 * block map of Level, with its chunk cache and sky effects. The stand-in client sets blocks with
 * m_7731_, loads chunks through m_7726_().replaceWithPacketData and calls tick.
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource;
    private final DimensionSpecialEffects effects;

    public ClientLevel(DimensionType dimensionType, DimensionSpecialEffects effects, int viewDistance) {
        super(dimensionType);
        this.effects = effects;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** One client tick (mixin target, Mojang name); the stand-in level has nothing to tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
    }

    /** Called as a chunk leaves the client (mixin target, Mojang name). */
    public void unload(LevelChunk chunk) {
    }
}
