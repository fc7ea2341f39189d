package standin.launch;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the game launcher (Forge's mod launcher with its Mixin bootstrap): builds the
 * transforming class loader, starts Mixin with every mod's mixin configs, and runs the stand-in
 * client's main class through that loader.
 */
public final class Launch {
    private static final String MAIN_CLASS = "net.minecraft.client.main.Main";

    private static TransformingClassLoader loader;
    private static List<String> configs = List.of();

    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader gameLoader = setUp();
        Thread.currentThread().setContextClassLoader(gameLoader);
        try {
            Class.forName(MAIN_CLASS, false, gameLoader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    /**
     * Builds the transforming loader and bootstraps Mixin with the mixin configs of every mod on the
     * class path; once per JVM, later calls return the same loader. Loads no game class.
     */
    public static synchronized ClassLoader setUp() {
        if (loader != null) {
            return loader;
        }
        TransformingClassLoader transforming = new TransformingClassLoader(Launch.class.getClassLoader());
        StandinMixinService.useLoader(transforming);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<String> found = findMixinConfigs(transforming);
        for (String config : found) {
            Mixins.addConfiguration(config);
        }
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        transforming.setTransformer(service.transformerFactory().createTransformer());
        MixinExtrasBootstrap.init();
        configs = found;
        loader = transforming;
        return loader;
    }

    /** The transforming loader, or null when the client was not started through this launcher. */
    static synchronized TransformingClassLoader loader() {
        return loader;
    }

    /** The mixin configs added to Mixin, in order. */
    public static synchronized List<String> mixinConfigs() {
        return configs;
    }

    /**
     * {@code <modId>.mixins.json} for each mod of every META-INF/mods.toml where that resource
     * exists, and every config a manifest names in its MixinConfigs attribute.
     */
    private static List<String> findMixinConfigs(ClassLoader from) {
        Set<String> found = new LinkedHashSet<>();
        try {
            TomlParser parser = new TomlParser();
            for (URL url : Collections.list(from.getResources("META-INF/mods.toml"))) {
                List<UnmodifiableConfig> mods = parser.parse(url).getOrElse("mods", List.of());
                for (UnmodifiableConfig mod : mods) {
                    String config = mod.get("modId") + ".mixins.json";
                    if (from.getResource(config) != null) {
                        found.add(config);
                    }
                }
            }
            for (URL url : Collections.list(from.getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String named = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (named != null) {
                        for (String config : named.split(",")) {
                            if (!config.isBlank()) {
                                found.add(config.strip());
                            }
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot list the mods' mixin configs", failure);
        }
        return List.copyOf(found);
    }
}
