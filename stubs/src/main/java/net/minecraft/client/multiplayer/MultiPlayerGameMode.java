package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the player's block
 * actions. Each is predicted on the client level through startPrediction (mixin target, Mojang name)
 * and sets the block with the flags the game's player actions use (11).
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stand-in client hook: the player breaks the block at pos at once, as in creative. */
    public void startDestroyBlock(BlockPos pos) {
        startPrediction(minecraft.f_91073_, sequence -> minecraft.f_91073_.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11));
    }

    /** Stand-in client hook: the player places state at pos, as using a block item on the block beside it. */
    public void useItemOn(BlockPos pos, BlockState state) {
        startPrediction(minecraft.f_91073_, sequence -> minecraft.f_91073_.m_7731_(pos, state, 11));
    }

    private void startPrediction(ClientLevel level, PredictiveAction action) {
        action.predict(++sequence);
    }
}
