package me.jellysquid.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

import standin.launch.ResourcePacks;

/**
 * Stand-in for Sodium's me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader: reads
 * assets/&lt;namespace&gt;/shaders/&lt;path&gt; from the resource packs, replaces each
 * "#import &lt;namespace:path&gt;" line by that file (assets/namespace/shaders/path, once per shader) and adds
 * #define lines after #version.
 */
public final class ShaderLoader {
    private static final Pattern IMPORT = Pattern.compile("^\\s*#\\s*import\\s+<(.+):(.+)>\\s*$");
    /** Stand-in hook (the client's --break-shader): a define whose programs get a source that does not compile. */
    public static String brokenDefine;

    private ShaderLoader() {
    }

    public static GlShader loadShader(int glType, ResourceLocation name, List<String> defines) {
        String source = addDefines(imports(getShaderSource(name), new HashSet<>()), defines);
        if (defines.contains(brokenDefine)) {
            // As a broken resource pack's version of the file would be.
            source += "\nbroken by --break-shader\n";
        }
        return new GlShader(glType, name, source);
    }

    private static String imports(String source, Set<String> imported) {
        StringBuilder out = new StringBuilder();
        for (String line : source.split("\\R", -1)) {
            Matcher matcher = IMPORT.matcher(line);
            if (!matcher.matches()) {
                out.append(line).append('\n');
            } else if (imported.add(matcher.group(1) + ":" + matcher.group(2))) {
                out.append(imports(getShaderSource(new ResourceLocation(matcher.group(1), matcher.group(2))), imported));
            }
        }
        return out.toString();
    }

    public static String getShaderSource(ResourceLocation name) {
        String path = name.m_135827_() + "/shaders/" + name.m_135815_();
        URL url = ResourcePacks.find(path);
        if (url == null) {
            throw new RuntimeException("Shader source not found: assets/" + path);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read shader source assets/" + path, e);
        }
    }

    private static String addDefines(String source, List<String> defines) {
        if (defines.isEmpty()) {
            return source;
        }
        StringBuilder lines = new StringBuilder();
        for (String define : defines) {
            lines.append("#define ").append(define).append('\n');
        }
        int version = source.indexOf("#version");
        if (version < 0) {
            return lines + source;
        }
        int lineEnd = source.indexOf('\n', version);
        if (lineEnd < 0) {
            return source + '\n' + lines;
        }
        return source.substring(0, lineEnd + 1) + lines + source.substring(lineEnd + 1);
    }
}
