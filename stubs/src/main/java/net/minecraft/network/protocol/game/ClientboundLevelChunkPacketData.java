package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only its nested type. */
public class ClientboundLevelChunkPacketData {
    /** Stand-in for ClientboundLevelChunkPacketData.BlockEntityTagOutput: only a type argument here. */
    public interface BlockEntityTagOutput {
    }
}
