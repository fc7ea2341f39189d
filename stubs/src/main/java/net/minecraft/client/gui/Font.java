package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's net.minecraft.client.gui.Font: text measuring and wrapping with a fixed
 * advance of 6 pixels per character; "§x" formatting codes take no width.
 */
public class Font {
    private static final int ADVANCE = 6;

    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                width += ADVANCE;
            }
        }
        return width;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += ADVANCE;
            if (width > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces where it can and at newlines. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                String part = m_92834_(rest, maxWidth);
                int space = part.lastIndexOf(' ');
                if (space > 0) {
                    part = part.substring(0, space);
                } else if (part.isEmpty()) {
                    part = rest.substring(0, 1);
                }
                lines.add(new Line(part));
                rest = rest.substring(part.length()).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
