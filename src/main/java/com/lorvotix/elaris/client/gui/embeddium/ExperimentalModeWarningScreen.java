/*
 * A confirm dialog that warns before experimental mode is enabled. The enable and cancel choices
 * are passed to the callback. m_7856_ wraps the heading and message to a clamped width and centres
 * them vertically, and m_88315_ draws both labels and then each renderable child widget.
 */
package com.lorvotix.elaris.client.gui.embeddium;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ExperimentalModeWarningScreen extends ConfirmScreen {
    private final Component warning;
    private MultiLineLabel heading = MultiLineLabel.f_94331_;
    private MultiLineLabel message = MultiLineLabel.f_94331_;
    private int top;
    private int messageTop;

    public ExperimentalModeWarningScreen(BooleanConsumer callback) {
        super(callback,
                Component.m_237115_("elaris.experiments.warning.title").m_130940_(ChatFormatting.YELLOW),
                Component.m_237115_("elaris.experiments.warning.message"),
                Component.m_237115_("elaris.experiments.warning.enable"),
                CommonComponents.f_130656_);
        this.warning = Component.m_237115_("elaris.experiments.warning.message");
    }

    @Override
    protected void m_7856_() {
        // The text width is the screen width minus 40, kept between 120 and 360.
        int textWidth = Math.max(120, Math.min(360, this.f_96543_ - 40));
        this.heading = MultiLineLabel.m_94341_(this.f_96547_, this.f_96539_, textWidth);
        this.message = MultiLineLabel.m_94341_(this.f_96547_, this.warning, textWidth);

        // Each wrapped line is counted as 12 pixels high, matching the spacing used when the
        // labels are drawn.
        int headingHeight = this.heading.m_5770_() * 12;
        int messageHeight = this.message.m_5770_() * 12;
        // The total is heading, a 12-pixel gap, the message, a 24-pixel gap and 20 more pixels.
        // For one heading line and three message lines, that is 12+12+36+24+20 = 104.
        int contentHeight = headingHeight + 12 + messageHeight + 24 + 20;

        // With a height of 240 and content of 104, top is 68, messageTop is 92, and the row below
        // is placed at 92+36+24 = 152; top never drops below 12, even when the content is taller
        // than the screen.
        this.top = Math.max(12, (this.f_96544_ - contentHeight) / 2);
        this.messageTop = this.top + headingHeight + 12;

        this.m_141972_(this.messageTop + messageHeight + 24);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The labels are drawn here directly, without calling the superclass render, and then each
        // child that is Renderable is drawn.
        this.m_280273_(graphics);
        this.heading.m_6514_(graphics, this.f_96543_ / 2, this.top, 12, 0xFFFFFF);
        this.message.m_6514_(graphics, this.f_96543_ / 2, this.messageTop, 12, 0xFFFFFF);
        for (GuiEventListener widget : this.m_6702_()) {
            if (widget instanceof Renderable renderable) {
                renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
