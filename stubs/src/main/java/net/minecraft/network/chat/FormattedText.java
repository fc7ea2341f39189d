package net.minecraft.network.chat;

/** Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: only the members Elaris uses. */
public interface FormattedText {
    /** The plain text, without formatting codes. */
    String getString();
}
