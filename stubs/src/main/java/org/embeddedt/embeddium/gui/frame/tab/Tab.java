package org.embeddedt.embeddium.gui.frame.tab;

import net.minecraft.network.chat.Component;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

/** Stand-in for Embeddium's org.embeddedt.embeddium.gui.frame.tab.Tab: one tab of the options screen and what it shows. */
public record Tab<T>(OptionIdentifier<Void> id, Component title, T content) {
}
