package net.minecraft.network.chat;

/** Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members Elaris uses. */
public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }
}
