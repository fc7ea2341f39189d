package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineLabel: wrapped text drawn centred. */
public interface MultiLineLabel {
    MultiLineLabel f_94331_ = new MultiLineLabel() {
        @Override
        public int m_5770_() {
            return 0;
        }

        @Override
        public int m_6514_(GuiGraphics graphics, int centerX, int y, int lineHeight, int color) {
            return y;
        }
    };

    static MultiLineLabel m_94341_(Font font, FormattedText text, int maxWidth) {
        // Widths come from this stub's Font at 6 pixels per character, not the game's glyph
        // widths, so breaks can fall elsewhere than in the game.
        List<FormattedCharSequence> lines = font.m_92923_(text, maxWidth);
        return new MultiLineLabel() {
            @Override
            public int m_5770_() {
                return lines.size();
            }

            @Override
            public int m_6514_(GuiGraphics graphics, int centerX, int y, int lineHeight, int color) {
                for (int i = 0; i < lines.size(); i++) {
                    graphics.m_280137_(font, lines.get(i).toString(), centerX, y + i * lineHeight, color);
                }
                return y + lines.size() * lineHeight;
            }
        };
    }

    int m_5770_();

    /** Draws each line centred on centerX; returns the y below the last line. */
    int m_6514_(GuiGraphics graphics, int centerX, int y, int lineHeight, int color);
}
