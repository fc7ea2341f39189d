package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** J5: advanced experimental mode asks first, and the pages follow the answer (ExperimentalModeScenario). */
class ExperimentalModeTest {
    @Test
    void turningExperimentalModeOnAsksAndTheAnswerDecides() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.gui.ExperimentalModeScenario");
    }
}
