package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws nothing, but counts the fills
 * and keeps the text drawn so the stand-in client and tests can inspect a screen.
 */
public class GuiGraphics {
    private int fills;
    private final List<String> texts = new ArrayList<>();

    /** Stand-in hook: how many fills and gradient fills were drawn. */
    public int fillCount() {
        return fills;
    }

    /** Stand-in hook: the strings drawn, in order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(texts);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fills++;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    /** Returns the x just past the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.toString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }
}
