package com.lorvotix.elaris;

import java.lang.reflect.InvocationTargetException;

import standin.launch.Launch;

/**
 * Runs a scenario class of the test sources inside the stand-in launcher's transforming loader, so
 * the game, the stand-ins and the mod load with the mixins applied, as they do in the game.
 */
public final class InLauncher {
    private InLauncher() {
    }

    /** Calls the static run() of the named class, loaded child-first with the mixins applied. */
    public static void run(String scenarioClass) throws Throwable {
        run(scenarioClass, "run");
    }

    /** Calls the named static method of the class, loaded child-first with the mixins applied. */
    public static void run(String scenarioClass, String method) throws Throwable {
        ClassLoader loader = Launch.setUp();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // ModLoader.loadMods finds the mods through the context class loader.
        thread.setContextClassLoader(loader);
        try {
            Class.forName(scenarioClass, true, loader).getMethod(method).invoke(null);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
