/*
 * FML finds mod files through its locators, the mods folder among them, and drives each mod
 * through lifecycle phases. This stub instead reads every mods.toml its context class loader can
 * see. It posts none of FML's lifecycle events (construct, common setup, client setup, load
 * complete) itself, so a mod's bus gets them only if a caller passes them to postEvent.
 */
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Stand-in for FML's mod loading (Forge's net.minecraftforge.fml.ModLoader, reduced to one entry
 * for the stand-in client): reads every META-INF/mods.toml, builds each javafml mod's @Mod class,
 * registers its Mod.EventBusSubscriber classes, loads its configs and watches their files.
 */
public final class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private record ModInfo(String modId, String displayName, String version) implements IModInfo {
        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    /** A [[mods]] entry: where its classes are, and the first mod of its file (owner of modid-less subscribers). */
    private record Declared(ModInfo info, Path root, String fileOwner, List<String> requiredMods) {
    }

    private record Subscriber(String className, String modId, List<String> dists, String bus) {
    }

    private record Scan(Map<String, String> modClasses, List<Subscriber> subscribers) {
    }

    private boolean loaded;

    private ModLoader() {
    }

    public static ModLoader get() {
        return INSTANCE;
    }

    /**
     * Loads every javafml mod on the thread's context class loader (once), then its configs from
     * gameDir/config, and starts the config watcher. minecraft, forge and embeddium, whose
     * stand-ins are on the class path, are listed first.
     */
    public synchronized void loadMods(Path gameDir) {
        if (loaded) {
            throw new IllegalStateException("Mods are already loaded");
        }
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ModList.get().add(new ModContainer(new ModInfo("minecraft", "Minecraft", "1.20.1")));
        ModList.get().add(new ModContainer(new ModInfo("forge", "Forge", "47.2.0")));
        ModList.get().add(new ModContainer(new ModInfo("embeddium", "Embeddium", "0.3.31")));
        List<Declared> mods = readModsFiles(loader);
        List<ModContainer> containers = new ArrayList<>();
        for (Declared mod : mods) {
            ModContainer container = new ModContainer(mod.info());
            ModList.get().add(container);
            containers.add(container);
        }
        // A missing required mod is only logged here, whereas FML stops loading with an error.
        // Dependency version ranges and load ordering are not read either, so mods are constructed
        // in the order their mods.toml entries were found.
        for (Declared mod : mods) {
            for (String required : mod.requiredMods()) {
                if (!ModList.get().isLoaded(required)) {
                    LOGGER.warn("Mod {} requires {}, which is not loaded", mod.info().getModId(), required);
                }
            }
        }
        Map<Path, Scan> scans = new HashMap<>();
        for (int i = 0; i < mods.size(); i++) {
            construct(mods.get(i), containers.get(i), scans.computeIfAbsent(mods.get(i).root(), ModLoader::scan), loader);
        }
        ConfigTracker.INSTANCE.loadConfigs(gameDir.resolve("config"));
        ConfigTracker.INSTANCE.startWatching();
    }

    /** Posts the event on every mod's bus, in load order (RegisterShadersEvent, TextureStitchEvent.Post...). */
    public void postEvent(Event event) {
        for (ModContainer container : ModList.get().containers()) {
            container.getEventBus().post(event);
        }
    }

    /** Every registered config; ModConfig.getFullPath() gives each file. */
    public List<ModConfig> getConfigs() {
        return ConfigTracker.INSTANCE.configs();
    }

    public void stopConfigWatcher() {
        ConfigTracker.INSTANCE.stopWatching();
    }

    private static void construct(Declared mod, ModContainer container, Scan scan, ClassLoader loader) {
        String modId = mod.info().getModId();
        String className = scan.modClasses().get(modId);
        if (className == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class under " + mod.root());
        }
        ModLoadingContext context = ModLoadingContext.get();
        context.setActiveContainer(container);
        try {
            container.setMod(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
            for (Subscriber subscriber : scan.subscribers()) {
                String owner = subscriber.modId().isEmpty() ? mod.fileOwner() : subscriber.modId();
                if (owner.equals(modId) && subscriber.dists().contains(FMLEnvironment.dist.name())) {
                    Class<?> type = Class.forName(subscriber.className(), false, loader);
                    (subscriber.bus().equals("MOD") ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(type);
                }
            }
        } catch (ReflectiveOperationException failure) {
            // The first mod that fails to construct aborts loading at once, whereas FML gathers
            // loading errors from all mods and reports them together.
            throw new IllegalStateException("Failed to load mod " + modId, failure);
        } finally {
            context.setActiveContainer(null);
        }
    }

    private static List<Declared> readModsFiles(ClassLoader loader) {
        List<Declared> mods = new ArrayList<>();
        TomlParser parser = new TomlParser();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                CommentedConfig file = parser.parse(url);
                if (!"javafml".equals(file.get("modLoader"))) {
                    LOGGER.warn("Skipping {}: modLoader is not javafml", url);
                    continue;
                }
                List<UnmodifiableConfig> entries = file.getOrElse("mods", List.of());
                Path root = codeRoot(url);
                for (UnmodifiableConfig entry : entries) {
                    String modId = entry.get("modId");
                    List<String> required = new ArrayList<>();
                    List<UnmodifiableConfig> dependencies = file.getOrElse(List.of("dependencies", modId), List.of());
                    for (UnmodifiableConfig dependency : dependencies) {
                        if (Boolean.TRUE.equals(dependency.get("mandatory")) || "required".equals(dependency.get("type"))) {
                            required.add(dependency.get("modId"));
                        }
                    }
                    ModInfo info = new ModInfo(modId, entry.getOrElse("displayName", modId), entry.getOrElse("version", "1"));
                    String owner = entries.get(0).get("modId");
                    mods.add(new Declared(info, root, owner, required));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot list META-INF/mods.toml files", failure);
        }
        return mods;
    }

    /** The directory or jar a mods.toml was found in. */
    private static Path codeRoot(URL modsToml) throws IOException {
        try {
            return switch (modsToml.getProtocol()) {
                case "file" -> Path.of(modsToml.toURI()).getParent().getParent();
                case "jar" -> Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI());
                default -> throw new IllegalStateException("Cannot scan the classes next to " + modsToml);
            };
        } catch (URISyntaxException failure) {
            throw new IllegalStateException("Bad URL " + modsToml, failure);
        }
    }

    /** Reads the class annotations under a directory or jar with ASM, loading no class. */
    private static Scan scan(Path root) {
        Scan scan = new Scan(new LinkedHashMap<>(), new ArrayList<>());
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                        visit(Files.readAllBytes(file), scan);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().endsWith(".class")) {
                            visit(jar.getInputStream(entry).readAllBytes(), scan);
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot scan mod classes in " + root, failure);
        }
        return scan;
    }

    private static void visit(byte[] bytes, Scan scan) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (node.visibleAnnotations == null) {
            return;
        }
        String className = node.name.replace('/', '.');
        for (AnnotationNode annotation : node.visibleAnnotations) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
                values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
            }
            if (annotation.desc.equals(MOD)) {
                scan.modClasses().put((String) values.get("value"), className);
            } else if (annotation.desc.equals(SUBSCRIBER)) {
                List<String> dists = values.containsKey("value") ? enumNames(values.get("value")) : List.of("CLIENT", "DEDICATED_SERVER");
                String bus = values.containsKey("bus") ? enumNames(values.get("bus")).get(0) : "FORGE";
                scan.subscribers().add(new Subscriber(className, (String) values.getOrDefault("modid", ""), dists, bus));
            }
        }
    }

    /** ASM gives an enum as {descriptor, name} and an array as a List of those. */
    private static List<String> enumNames(Object value) {
        if (value instanceof String[] constant) {
            return List.of(constant[1]);
        }
        List<String> names = new ArrayList<>();
        for (Object element : (List<?>) value) {
            names.add(((String[]) element)[1]);
        }
        return names;
    }
}
