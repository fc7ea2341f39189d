/*
 * Each test passes one public static method name of TerrainShadersScenario to InLauncher.run
 * together with that class's qualified name; the test bodies make no assertions of their own.
 */
package com.lorvotix.elaris.client.pipeline;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** The terrain and entity programs the Elaris mixins bind, in the stand-in client (TerrainShadersScenario). */
class TerrainShadersTest {
    private static void run(String method) throws Throwable {
        // The class is named by a string, so moving or renaming TerrainShadersScenario needs this
        // string changed as well.
        InLauncher.run("com.lorvotix.elaris.client.pipeline.TerrainShadersScenario", method);
    }

    @Test
    void everyPermutationHoldsWhatTheMixinsBind() throws Throwable {
        run("permutations");
    }

    @Test
    void materialMapsBuildInBothModes() throws Throwable {
        run("pbrMaps");
    }

    @Test
    void placedLeavesWaveWithPlantsWave() throws Throwable {
        run("leavesWave");
    }

    @Test
    void failedProgramFallsBackAndRebuilds() throws Throwable {
        run("fallback");
    }
}
