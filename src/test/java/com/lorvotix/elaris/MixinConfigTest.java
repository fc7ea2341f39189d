/*
 * Checks the launcher's mixin report to confirm that each entry in the client list of
 * elaris.mixins.json is reported exactly once, and as applied.
 */
package com.lorvotix.elaris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.launch.Launch;
import standin.launch.MixinReport;

/** Every mixin elaris.mixins.json lists applies to its targets in the stand-in launcher. */
class MixinConfigTest {
    @Test
    void everyListedMixinIsApplied() throws Exception {
        // The launcher must be set up before its mixin configs or its report are read.
        Launch.setUp();
        assertTrue(Launch.mixinConfigs().contains("elaris.mixins.json"), Launch.mixinConfigs().toString());
        List<String> report = MixinReport.audit();
        JsonObject config;
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/elaris.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement mixin : config.getAsJsonArray("client")) {
            // The trailing space stops one mixin's prefix from matching another mixin whose name
            // begins with it.
            String prefix = "elaris.mixins.json " + mixin.getAsString() + " ";
            List<String> lines = report.stream().filter(line -> line.startsWith(prefix)).toList();
            assertTrue(!lines.isEmpty(), "no report for " + mixin);
            lines.forEach(line -> assertTrue(line.startsWith(prefix + "applied to "), line));
        }
        // Each mixin already has at least one line, so an equal total means exactly one line each.
        // An extra report line for this config fails here, for example 6 lines for 5 listed
        // mixins.
        assertEquals(config.getAsJsonArray("client").size(),
                report.stream().filter(line -> line.startsWith("elaris.mixins.json ")).count(), String.join("\n", report));
    }
}
