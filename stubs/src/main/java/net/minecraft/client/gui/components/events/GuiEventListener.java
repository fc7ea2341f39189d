package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: mouse input, ignored by default. */
public interface GuiEventListener {
    /**
     * Minecraft's interface also has key, scroll and focus methods.
     */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }
}
