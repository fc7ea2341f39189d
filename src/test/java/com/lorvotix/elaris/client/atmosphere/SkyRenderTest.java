package com.lorvotix.elaris.client.atmosphere;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** The sky and clouds join the game's draw, and free and rebuild their resources (SkyRenderScenario). */
class SkyRenderTest {
    @Test
    void skyAndCloudsDrawFreeAndRebuild() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.atmosphere.SkyRenderScenario");
    }
}
