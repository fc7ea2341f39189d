/*
 * Starts a GL client, reloads the shaders and, for every name in ShaderManager.PROGRAMS, requires
 * a linked ShaderInstance that the reload reported, then reads that program's JSON from the
 * classpath and requires each declared sampler and uniform to be active in the linked program.
 * Inactive names are collected across all programs rather than failing on the first, so one
 * assertion lists them all. A second reload must then hand out a different fog shader instance.
 */
package com.lorvotix.elaris.client.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvotix.elaris.GlClient;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

/** Every ShaderManager program compiles and links, with every sampler and uniform its callers set active. */
class ShaderProgramsTest {
    @Test
    void everyProgramLinksWithTheNamesTheCallersUse() throws Exception {
        Minecraft minecraft = GlClient.start("shader-programs", 64, 64);
        // The returned list holds the names the reload registered; each program is checked for
        // membership in it below.
        List<String> registered = minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
        List<String> inactive = new ArrayList<>();
        for (String name : ShaderManager.PROGRAMS) {
            ShaderInstance shader = ShaderManager.get(name);
            assertNotNull(shader, name + " did not link");
            assertTrue(registered.contains(name), name);
            JsonObject json;
            try (Reader in = new InputStreamReader(getClass().getResourceAsStream(
                    "/assets/elaris/shaders/core/" + name + ".json"), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            for (String list : new String[]{"samplers", "uniforms"}) {
                for (JsonElement entry : json.getAsJsonArray(list)) {
                    String uniform = entry.getAsJsonObject().get("name").getAsString();
                    // glGetUniformLocation gives -1 for a name that is not an active uniform, such
                    // as one declared in the JSON but dropped by the GLSL compiler because nothing
                    // reads it; samplers are uniforms in GL, so both lists go through the same
                    // lookup.
                    if (GL20.glGetUniformLocation(shader.m_108943_(), uniform) < 0) {
                        inactive.add(name + "." + uniform);
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure print every "program.uniform" pair at once.
        assertEquals(List.of(), inactive, "declared but not active");
        // A reload builds new programs, so caches keyed on the old instances are dropped with them.
        ShaderInstance fog = ShaderManager.getFogShader();
        minecraft.f_91063_.reloadShaders(minecraft.m_91098_());
        // Reference inequality: the reload must build a new object, not return the cached one.
        assertTrue(fog != ShaderManager.getFogShader());
    }
}
