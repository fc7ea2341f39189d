package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Minecraft's net.minecraft.world.level.Level: a block map (air where nothing was set),
 * the entities added to it, its game rules, day time and rain level. No simulation.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46429_ = new ResourceKey<>(new ResourceLocation("minecraft", "the_nether"));

    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    protected final List<Entity> entities = new ArrayList<>();
    protected float rainLevel;
    protected long dayTime;
    /** The highest y a block was set at, where a column's scan for rain starts. */
    private int top = -64;

    protected Level(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /**
     * Sets the block; returns whether the state changed. With flag 2 a change is passed to
     * sendBlockUpdated with the flags; the other flags are not acted on.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = state.m_60734_() == Blocks.f_50016_ ? blocks.remove(pos) : blocks.put(pos.m_7949_(), state);
        BlockState oldState = old != null ? old : Blocks.f_50016_.m_49966_();
        top = Math.max(top, pos.m_123342_());
        if (oldState != state && (flags & 2) != 0) {
            sendBlockUpdated(pos, oldState, state, flags);
        }
        return oldState != state;
    }

    /** Tells the level's listeners that the block at pos changed from oldState to newState. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The lowest block y of the level (getMinBuildHeight): the overworld's. */
    public int m_141937_() {
        return -64;
    }

    /** One above the highest block y of the level (getMaxBuildHeight): the overworld's. */
    public int m_151558_() {
        return 320;
    }

    /** Stand-in client hook: every block that is not air, for the stand-in renderer's meshes. */
    public Map<BlockPos, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_()
                    && box.m_82393_(entity.m_20182_().f_82479_, entity.m_20182_().f_82480_, entity.m_20182_().f_82481_)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    /**
     * isRainingAt: it rains (rain level above 0.2) and no block that stops the rain lies at or above
     * the position in its column; every block but air and torches stops it, fluids too.
     */
    public boolean m_46758_(BlockPos pos) {
        if (rainLevel <= 0.2F) {
            return false;
        }
        for (int y = top; y >= pos.m_123342_(); y--) {
            Block block = m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60734_();
            if (block != Blocks.f_50016_ && block != Blocks.f_50081_) {
                return false;
            }
        }
        return true;
    }

    /** Stand-in client hook: the rain level, 0 to 1, as the weather sets it. */
    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    /** The time of day as a fraction of the day from noon: 0 at day time 6000, 0.25 at 12000 (sunset). */
    public float m_46942_(float partialTick) {
        double day = dayTime / 24000.0 - 0.25;
        return (float) (day - Math.floor(day));
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }
}
