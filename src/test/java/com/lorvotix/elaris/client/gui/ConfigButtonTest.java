package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** J4: the mod list's Config button opens the video settings on the Elaris general page (ConfigButtonScenario). */
class ConfigButtonTest {
    @Test
    void theConfigButtonOpensTheOptionsOnTheElarisGeneralPage() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.gui.ConfigButtonScenario");
    }
}
