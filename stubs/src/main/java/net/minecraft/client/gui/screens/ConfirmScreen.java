package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a title, a message and a
 * yes and a no button that answer the callback with true or false.
 */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;
    private MultiLineLabel messageLines = MultiLineLabel.f_94331_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void m_7856_() {
        messageLines = MultiLineLabel.m_94341_(f_96547_, message, f_96543_ - 50);
        m_141972_(Math.min(90 + messageLines.m_5770_() * 9 + 12, f_96544_ - 24));
    }

    /** Adds the yes button (left) and the no button (right) at the given y. */
    protected void m_141972_(int y) {
        m_142416_(new Button(f_96543_ / 2 - 155, y, 150, 20, yesButton, () -> callback.accept(true)));
        m_142416_(new Button(f_96543_ / 2 + 5, y, 150, 20, noButton, () -> callback.accept(false)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, 70, 0xFFFFFF);
        messageLines.m_6514_(graphics, f_96543_ / 2, 90, 9, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
