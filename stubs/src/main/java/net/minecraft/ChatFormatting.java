package net.minecraft;

/** Stand-in for Minecraft's net.minecraft.ChatFormatting: only the members Elaris uses. */
public enum ChatFormatting {
    AQUA('b'),
    YELLOW('e'),
    BOLD('l');

    private final String code;

    ChatFormatting(char code) {
        this.code = "\u00a7" + code;
    }

    @Override
    public String toString() {
        return code;
    }
}
