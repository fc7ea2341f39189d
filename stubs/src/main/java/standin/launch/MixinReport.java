/*
 * Reads the mixin lists of each config that Launch.mixinConfigs() names, takes every mixin's
 * targets from its @Mixin annotation in the raw class bytes, and loads each distinct target once
 * through the transforming loader, which is when Mixin applies. Only after all loading does it ask
 * each mixin's ClassInfo whether Mixin recorded it as applied to that target. A target that failed
 * to load reports its load error instead, and a mixin with no targets is reported once without a
 * target. Nothing is cached, so each call rereads the configs and retries the loads.
 */
package standin.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Stand-in for the launcher's mixin audit (Mixin's own audit only logs): which mixin of the added
 * configs Mixin applied to which target.
 */
public final class MixinReport {
    private MixinReport() {
    }

    /**
     * Loads every target of every mixin in the added configs through the transforming loader, then
     * gives one line per mixin and target: {@code <config> <mixin> applied to <target>} or
     * {@code <config> <mixin> NOT applied to <target>: <reason>}.
     */
    public static List<String> audit() {
        TransformingClassLoader loader = Launch.loader();
        if (loader == null) {
            return List.of("mixins not set up: the client was not started through standin.launch.Launch");
        }
        Map<String, List<String>> targetsByMixin = new LinkedHashMap<>();
        Map<String, String> configByMixin = new LinkedHashMap<>();
        for (String config : Launch.mixinConfigs()) {
            for (String mixin : listedMixins(loader, config)) {
                configByMixin.put(mixin, config);
                targetsByMixin.put(mixin, targets(loader, mixin));
            }
        }
        Map<String, String> loadErrors = new LinkedHashMap<>();
        for (List<String> targets : targetsByMixin.values()) {
            for (String target : targets) {
                if (!loadErrors.containsKey(target)) {
                    loadErrors.put(target, load(loader, target));
                }
            }
        }
        List<String> lines = new ArrayList<>();
        targetsByMixin.forEach((mixin, targets) -> {
            String config = configByMixin.get(mixin);
            String name = shortName(loader, config, mixin);
            if (targets.isEmpty()) {
                lines.add(config + " " + name + " NOT applied: " + (TransformingClassLoader.classBytes(loader.getParent(), mixin) == null
                        ? "the class is not on the class path" : "the class has no @Mixin targets"));
            }
            for (String target : targets) {
                String reason = loadErrors.get(target);
                if (reason == null && !isApplied(mixin, target)) {
                    reason = "Mixin did not apply it to the loaded class (see the Mixin log)";
                }
                lines.add(config + " " + name + (reason == null ? " applied to " + target : " NOT applied to " + target + ": " + reason));
            }
        });
        return lines;
    }

    /** The "mixins" and "client" entries of a config, as class names. */
    private static List<String> listedMixins(ClassLoader loader, String config) {
        JsonObject json = readConfig(loader, config);
        String mixinPackage = json.get("package").getAsString();
        List<String> mixins = new ArrayList<>();
        for (String list : List.of("mixins", "client")) {
            JsonArray entries = json.getAsJsonArray(list);
            if (entries != null) {
                for (JsonElement entry : entries) {
                    mixins.add(mixinPackage + "." + entry.getAsString());
                }
            }
        }
        return mixins;
    }

    private static JsonObject readConfig(ClassLoader loader, String config) {
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) {
                throw new IllegalStateException("Mixin config " + config + " is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static String shortName(ClassLoader loader, String config, String mixin) {
        String mixinPackage = readConfig(loader, config).get("package").getAsString() + ".";
        return mixin.startsWith(mixinPackage) ? mixin.substring(mixinPackage.length()) : mixin;
    }

    /** The classes and @Pseudo strings the mixin's @Mixin annotation names. */
    private static List<String> targets(TransformingClassLoader loader, String mixin) {
        byte[] bytes = TransformingClassLoader.classBytes(loader.getParent(), mixin);
        List<String> targets = new ArrayList<>();
        if (bytes == null) {
            return targets;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        String descriptor = Type.getDescriptor(Mixin.class);
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (annotation.desc.equals(descriptor) && annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    Object key = annotation.values.get(i);
                    if (key.equals("value") || key.equals("targets")) {
                        for (Object value : (List<?>) annotation.values.get(i + 1)) {
                            targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                        }
                    }
                }
            }
        }
        return targets;
    }

    /** Loads the target through the transforming loader: null, or why it failed. */
    private static String load(ClassLoader loader, String target) {
        try {
            Class.forName(target, false, loader);
            return null;
        } catch (ClassNotFoundException missing) {
            return "target class not found";
        } catch (Throwable failure) {
            Throwable cause = failure;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            return "loading the target failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
    }

    /**
     * Mixin 0.8.7 records an applied mixin on the mixin's own ClassInfo (MixinInfo.postApply), not
     * on the target's; the applied MixinInfo names its targets.
     */
    private static boolean isApplied(String mixin, String target) {
        ClassInfo info = ClassInfo.forName(mixin);
        if (info != null) {
            for (IMixinInfo applied : info.getAppliedMixins()) {
                if (applied.getClassName().equals(mixin)) {
                    for (String appliedTarget : applied.getTargetClasses()) {
                        if (appliedTarget.replace('/', '.').equals(target)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
