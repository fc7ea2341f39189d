package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** Water, reflections, underwater, wet surfaces and their release, in the stand-in client (WaterScenario). */
class WaterTest {
    /**
     * Every test goes through this helper, so the class name string must match WaterScenario's
     * fully qualified name if that class moves. The argument is the scenario method to run.
     */
    private static void run(String method) throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.water.WaterScenario", method);
    }

    @Test
    void highWaterEvolvesWavesAndCaustics() throws Throwable {
        run("highWater");
    }

    @Test
    void standardWaterDrawsItsScaledPassAndVanillaNone() throws Throwable {
        run("standardWater");
    }

    @Test
    void planarReflectionShowsThePlayer() throws Throwable {
        run("planarReflections");
    }

    @Test
    void underwaterOpticsTintTheFrame() throws Throwable {
        run("underwater");
    }

    @Test
    void rainWetsAndPuddlesTheGround() throws Throwable {
        run("wetSurfaces");
    }

    @Test
    void roofTurnsCachedSunlightOffAndOn() throws Throwable {
        run("roofSunlight");
    }

    @Test
    void newLevelReleasesTheWaterResources() throws Throwable {
        run("worldChange");
    }
}
