/*
 * Keeps the last chosen option tab in a static field; both null and OptionIdentifier.EMPTY are
 * stored as null.
 */
package com.lorvotix.elaris.client.gui.embeddium;

import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

public final class EmbeddiumTabSelection {
    private static OptionIdentifier<Void> selectedId;

    private EmbeddiumTabSelection() {
    }

    public static OptionIdentifier<Void> selectedId() {
        return selectedId;
    }

    public static void remember(OptionIdentifier<Void> id) {
        selectedId = id == null || id.equals(OptionIdentifier.EMPTY) ? null : id;
    }
}
