package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members Elaris uses. */
public class ServerPlayer extends Player {
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    /** Returns whether the mode changed. */
    public boolean m_143403_(GameType gameMode) {
        boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        return changed;
    }

    /** Teleports the player, into another level too; the player's client follows. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        level.server.sendTeleport(this, level);
    }
}
