package net.minecraft.client.multiplayer.prediction;

/**
 * Stand-in for Minecraft's net.minecraft.client.multiplayer.prediction.PredictiveAction: a block
 * change the client makes ahead of the server, given its prediction sequence. The game returns the
 * packet to send; the stand-in has no server, so it returns nothing.
 */
public interface PredictiveAction {
    void predict(int sequence);
}
