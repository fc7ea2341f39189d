package net.minecraft.network.chat;

/** Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: only the members Elaris uses. */
public final class CommonComponents {
    public static final Component f_130656_ = Component.m_237115_("gui.cancel");

    private CommonComponents() {}
}
