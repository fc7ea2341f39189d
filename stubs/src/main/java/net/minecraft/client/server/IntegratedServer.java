package net.minecraft.client.server;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the singleplayer server of a
 * world opened from the title screen, in the client's process. Its overworld starts as the client's
 * level (its blocks); the nether starts empty; the client's player joins it. What its levels change
 * reaches the client as the game's packets bring it: block updates of the player's level (after the
 * chunk column, when the client lacks it), entities, time and weather, teleports, and a teleport
 * into another level, which gives the client a new level from that level's blocks and entities.
 */
public class IntegratedServer extends MinecraftServer {
    private final Minecraft client;
    /** The level the client's player is in. */
    private ServerLevel shown;

    public IntegratedServer(Minecraft client) {
        this.client = client;
        levels.put(Level.f_46429_, new ServerLevel(this, new DimensionType(false)));
        shown = m_129783_();
        client.f_91073_.blocks().forEach((pos, state) -> shown.m_7731_(pos, state, 0));
        ServerPlayer player = new ServerPlayer(shown);
        player.setUUID(client.f_91074_.m_20148_());
        player.m_6034_(client.f_91074_.m_20182_().f_82479_, client.f_91074_.m_20182_().f_82480_, client.f_91074_.m_20182_().f_82481_);
        m_6846_().add(player);
    }

    @Override
    public void sendBlockUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == shown) {
            if (!client.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                sendChunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            }
            client.f_91073_.m_7731_(pos, state, 3);
            client.f_91060_.sodium$getWorldRenderer().onSectionAdded(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
        }
    }

    @Override
    public void sendEntity(ServerLevel level, Entity entity) {
        if (level == shown) {
            client.f_91073_.addEntity(entity);
        }
    }

    @Override
    public void sendLevelState(ServerLevel level, long dayTime, float rainLevel) {
        if (level == shown) {
            client.f_91073_.setDayTime(dayTime);
            client.f_91073_.setRainLevel(rainLevel);
        }
    }

    @Override
    public void sendTeleport(ServerPlayer player, ServerLevel level) {
        if (level != shown) {
            join(level);
        }
        LocalPlayer local = client.f_91074_;
        local.m_6034_(player.m_20182_().f_82479_, player.m_20182_().f_82480_, player.m_20182_().f_82481_);
        local.m_146922_(player.m_146908_());
        local.f_19859_ = player.m_146908_();
        local.m_146926_(player.m_146909_());
        local.f_19860_ = player.m_146909_();
        System.out.println("[client] teleported to " + local.m_20182_() + (level == m_129783_() ? "" : " in the nether"));
    }

    /** The client enters the level: a new client level with its time, weather, chunks and entities, and a new player. */
    private void join(ServerLevel level) {
        boolean sky = level.m_6042_().f_223549_();
        ClientLevel joined = new ClientLevel(level.m_6042_(), sky ? new DimensionSpecialEffects.OverworldEffects()
                : new DimensionSpecialEffects.NetherEffects(), 2);
        LocalPlayer player = new LocalPlayer(joined);
        player.setUUID(client.f_91074_.m_20148_());
        client.setLevel(joined);
        client.f_91074_ = player;
        joined.addEntity(player);
        level.m_8583_().forEach(joined::addEntity);
        shown = level;
        level.sendLevelState();
        Set<Long> columns = new TreeSet<>();
        level.blocks().keySet().forEach(pos -> columns.add((long) (pos.m_123341_() >> 4) << 32 | (pos.m_123343_() >> 4) & 0xFFFFFFFFL));
        columns.forEach(column -> sendChunk(level, (int) (column >> 32), (int) (long) column));
        client.f_91060_.m_109818_();
    }

    /** The chunk column at x, z reaches the client: its blocks, then the column is loaded, with its sections. */
    private void sendChunk(ServerLevel level, int x, int z) {
        ClientLevel target = client.f_91073_;
        level.blocks().forEach((pos, state) -> {
            if (pos.m_123341_() >> 4 == x && pos.m_123343_() >> 4 == z) {
                target.m_7731_(pos, state, 0);
                client.f_91060_.sodium$getWorldRenderer().onSectionAdded(x, pos.m_123342_() >> 4, z);
            }
        });
        LevelChunk chunk = target.m_7726_().replaceWithPacketData(x, z, null, null, null);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, target));
    }
}
