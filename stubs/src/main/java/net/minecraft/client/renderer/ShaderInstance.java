/** Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: only the members Elaris uses. */
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * A GL program built from Minecraft's shader JSON: assets/ns/shaders/core/name.json names the
 * "vertex" and "fragment" programs (shaders/core/x.vsh|.fsh, "ns:x" for another namespace), the
 * "samplers" ([{"name"}], bound to units 0, 1, ... in that order) and the "uniforms"
 * ([{"name","type","count","values"}]). "#moj_import <file.glsl>" reads shaders/include/file.glsl of
 * the shader's namespace, else of minecraft; "<ns:file.glsl>" names the namespace; "#moj_import
 * \"file.glsl\"" is relative to the importing file. Each file is imported once per stage. Vertex
 * attributes are bound to locations 0, 1, ... in the vertex format's order. Every uniform the JSON
 * declares has a Uniform, even if the GLSL compiler dropped it.
 */
public class ShaderInstance implements AutoCloseable {
    private static final Pattern IMPORT = Pattern.compile("^\\s*#\\s*moj_import\\s+(?:\"(.+)\"|<(.+)>)\\s*$");

    private final String f_173300_;
    private final int programId;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final List<Integer> samplerLocations = new ArrayList<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private final Set<String> missing = new LinkedHashSet<>();
    @Nullable
    public final Uniform f_173308_;
    @Nullable
    public final Uniform f_173309_;
    /** IViewRotMat, set with the render system's inverse view rotation by the render types that draw with it. */
    @Nullable
    public final Uniform inverseViewRotation;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        RenderSystem.assertOnRenderThreadOrInit();
        f_173300_ = location.m_135815_();
        String namespace = location.m_135827_();
        ResourceLocation jsonLocation = new ResourceLocation(namespace, "shaders/core/" + f_173300_ + ".json");
        JsonObject json;
        String vertexName;
        String fragmentName;
        try {
            json = JsonParser.parseString(read(provider, jsonLocation)).getAsJsonObject();
            vertexName = json.get("vertex").getAsString();
            fragmentName = json.get("fragment").getAsString();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid shader JSON " + key(jsonLocation) + ": " + invalid, invalid);
        }
        String vertex = source(provider, program(namespace, vertexName, ".vsh"), new HashSet<>());
        String fragment = source(provider, program(namespace, fragmentName, ".fsh"), new HashSet<>());
        // Each instance compiles its own two stages and deletes them once linked, while the game
        // keeps compiled stages by name and shares them between shader instances.
        int program = link(compile(GL20.GL_VERTEX_SHADER, vertex, vertexName), compile(GL20.GL_FRAGMENT_SHADER, fragment, fragmentName),
                format, f_173300_);
        try {
            readSamplersAndUniforms(json, program);
        } catch (IOException | RuntimeException failure) {
            GL20.glDeleteProgram(program);
            throw failure instanceof IOException io ? io
                    : new IOException("Invalid shader JSON " + key(jsonLocation) + ": " + failure, failure);
        }
        programId = program;
        f_173308_ = uniforms.get("ModelViewMat");
        f_173309_ = uniforms.get("ProjMat");
        inverseViewRotation = uniforms.get("IViewRotMat");
    }

    private void readSamplersAndUniforms(JsonObject json, int program) throws IOException {
        if (json.has("samplers")) {
            for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                String name = sampler.getAsJsonObject().get("name").getAsString();
                samplerNames.add(name);
                samplerLocations.add(GL20.glGetUniformLocation(program, name));
            }
        }
        if (json.has("uniforms")) {
            for (JsonElement element : json.getAsJsonArray("uniforms")) {
                JsonObject entry = element.getAsJsonObject();
                String name = entry.get("name").getAsString();
                int count = entry.get("count").getAsInt();
                JsonArray values = entry.getAsJsonArray("values");
                if (values.size() != count && values.size() != 1) {
                    throw new IOException("Uniform " + name + " has " + values.size() + " values for count " + count);
                }
                float[] defaults = new float[values.size()];
                for (int i = 0; i < defaults.length; i++) defaults[i] = values.get(i).getAsFloat();
                // The Uniform is kept even when glGetUniformLocation gives -1, so m_173348_ finds
                // it; the game warns and leaves such a uniform out of its map, where lookups give
                // null.
                Uniform uniform = new Uniform(name, entry.get("type").getAsString(), count, GL20.glGetUniformLocation(program, name));
                uniform.setDefaults(defaults);
                uniforms.put(name, uniform);
            }
        }
    }

    private static ResourceLocation program(String namespace, String name, String extension) {
        int colon = name.indexOf(':');
        String programNamespace = colon < 0 ? namespace : name.substring(0, colon);
        return new ResourceLocation(programNamespace, "shaders/core/" + name.substring(colon + 1) + extension);
    }

    private static String key(ResourceLocation location) {
        return location.m_135827_() + ":" + location.m_135815_();
    }

    private static String read(ResourceProvider provider, ResourceLocation location) throws IOException {
        Optional<Resource> resource = provider.m_213713_(location);
        if (resource.isEmpty()) throw new FileNotFoundException(key(location));
        try (InputStream stream = resource.get().m_215507_()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file's text with its #moj_import lines replaced by the imported files. */
    private static String source(ResourceProvider provider, ResourceLocation file, Set<String> imported) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : read(provider, file).split("\\R", -1)) {
            Matcher matcher = IMPORT.matcher(line);
            if (!matcher.matches()) {
                out.append(line).append('\n');
                continue;
            }
            ResourceLocation include;
            if (matcher.group(1) != null) {
                String path = file.m_135815_();
                include = new ResourceLocation(file.m_135827_(), path.substring(0, path.lastIndexOf('/') + 1) + matcher.group(1));
            } else {
                String name = matcher.group(2);
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    include = new ResourceLocation(name.substring(0, colon), "shaders/include/" + name.substring(colon + 1));
                } else {
                    include = new ResourceLocation(file.m_135827_(), "shaders/include/" + name);
                    if (provider.m_213713_(include).isEmpty()) include = new ResourceLocation("minecraft", "shaders/include/" + name);
                }
            }
            if (imported.add(key(include))) out.append(source(provider, include, imported));
        }
        return out.toString();
    }

    private static int compile(int type, String source, String name) throws IOException {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader).trim();
            GL20.glDeleteShader(shader);
            throw new IOException("Couldn't compile " + (type == GL20.GL_VERTEX_SHADER ? "vertex" : "fragment") + " program (" + name + "): " + log);
        }
        return shader;
    }

    private static int link(int vertex, int fragment, VertexFormat format, String name) throws IOException {
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        List<String> attributes = format.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(program, i, attributes.get(i));
        GL20.glLinkProgram(program);
        GL20.glDetachShader(program, vertex);
        GL20.glDetachShader(program, fragment);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program).trim();
            GL20.glDeleteProgram(program);
            throw new IOException("Error encountered when linking program containing VS and FS for " + name + ": " + log);
        }
        return program;
    }

    /** Uses the program, binds the samplers that have a texture, uploads changed uniforms. */
    public void apply() {
        RenderSystem.assertOnRenderThread();
        // Only the program, samplers and uniforms are set here; the JSON's "blend" entry is never
        // read, whereas the game's apply also sets the shader's blend mode.
        GlStateManager._glUseProgram(programId);
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            Object texture = samplers.get(samplerNames.get(unit));
            int location = samplerLocations.get(unit);
            if (texture == null || location < 0) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(Math.max(textureId(texture), 0));
            GL20.glUniform1i(location, unit);
        }
        GlStateManager._activeTexture(previousUnit);
        for (Uniform uniform : uniforms.values()) uniform.upload();
    }

    /** Stops using the program and unbinds the sampler units apply bound. */
    public void clear() {
        RenderSystem.assertOnRenderThread();
        GlStateManager._glUseProgram(0);
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            if (samplers.get(samplerNames.get(unit)) == null || samplerLocations.get(unit) < 0) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(0);
        }
        GlStateManager._activeTexture(previousUnit);
    }

    public void m_173363_() {
        apply();
    }

    /** Stand-in hook: the render system's fog into FogStart, FogEnd, FogColor and FogShape, as the game sets them on each draw. */
    public void setFogUniforms() {
        float[] color = RenderSystem.getShaderFogColor();
        Uniform start = m_173348_("FogStart"), end = m_173348_("FogEnd"), fog = m_173348_("FogColor"), shape = m_173348_("FogShape");
        if (start != null) start.m_5985_(RenderSystem.getShaderFogStart());
        if (end != null) end.m_5985_(RenderSystem.getShaderFogEnd());
        if (fog != null) fog.m_5805_(color[0], color[1], color[2], color[3]);
        if (shape != null) shape.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
    }

    public void m_173362_() {
        clear();
    }

    /** The program's name, the path of its location. */
    public String getName() {
        return f_173300_;
    }

    public int m_108943_() {
        return programId;
    }

    @Nullable
    public Uniform m_173348_(String name) {
        Uniform uniform = uniforms.get(name);
        if (uniform == null) missing.add(name);
        return uniform;
    }

    /** Stand-in hook: the uniforms asked for and the samplers given a texture that the JSON does not declare. */
    public Set<String> missing() {
        return missing;
    }

    /** The texture for a sampler: an Integer texture id, a RenderTarget (its colour texture) or an AbstractTexture. */
    public void m_173350_(String name, Object texture) {
        // The game stores whatever object is given and skips an unknown kind when binding, but
        // this stub throws at once for anything other than these three types.
        if (!(texture instanceof Integer || texture instanceof RenderTarget || texture instanceof AbstractTexture)) {
            throw new IllegalArgumentException("Not a texture for sampler " + name + ": " + texture);
        }
        if (!samplerNames.contains(name)) missing.add(name);
        samplers.put(name, texture);
    }

    private static int textureId(Object texture) {
        if (texture instanceof Integer id) return id;
        if (texture instanceof RenderTarget target) return target.m_83975_();
        return ((AbstractTexture) texture).m_117963_();
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(programId);
        uniforms.clear();
    }
}
