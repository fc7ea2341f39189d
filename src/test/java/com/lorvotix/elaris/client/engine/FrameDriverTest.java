/*
 * Gives each FrameDriverScenario case its own JUnit test and runs it through InLauncher, so the
 * scenario is loaded with the mixins applied.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.InLauncher;

import org.junit.jupiter.api.Test;

/** ElarisEngine's frame, job by job, in the stand-in client (FrameDriverScenario). */
class FrameDriverTest {
    /**
     * The name must exactly match a public static no-argument method of FrameDriverScenario.
     * Otherwise getMethod throws NoSuchMethodException and the test fails.
     */
    private static void run(String method) throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.engine.FrameDriverScenario", method);
    }

    /**
     * Each test names its case by a string, so renaming a scenario method means changing the
     * matching string here.
     */
    @Test
    void antiAliasingJittersAndResolves() throws Throwable {
        run("antiAliasing");
    }

    @Test
    void upscalersResolveTheLowResolutionWorld() throws Throwable {
        run("upscaling");
    }

    @Test
    void vulkanFallsBackToOpenGl() throws Throwable {
        run("vulkanFallback");
    }

    @Test
    void budgetGuardKeepsUpscalingOnlyWhenItSaves() throws Throwable {
        run("budgetGuard");
    }

    @Test
    void frameGenerationFollowsItsSwitch() throws Throwable {
        run("frameGeneration");
    }

    @Test
    void screenSpaceEffectsRunInTheFrame() throws Throwable {
        run("screenSpaceEffects");
    }

    @Test
    void atmosphereLutsBuildAtHigh() throws Throwable {
        run("atmosphereLuts");
    }

    @Test
    void failedLightingFallsBackAndRebuilds() throws Throwable {
        run("shaderFallback");
    }

    @Test
    void skyCaptureRidesOnTheLevelDraw() throws Throwable {
        run("skyCapture");
    }

    @Test
    void bloomFollowsItsSources() throws Throwable {
        run("bloomSources");
    }
}
