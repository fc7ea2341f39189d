package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** D1-D8: the development aids stay idle without their properties (DevelopmentAidsScenario). */
class DevelopmentAidsTest {
    @Test
    void withoutTheirPropertiesTheDevelopmentAidsDoNothing() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.engine.DevelopmentAidsScenario");
    }
}
