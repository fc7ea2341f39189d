package standin.launch;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the game's resource packs: the mods' resources (assets/... on the class path) lie
 * over the game's own (vanilla/assets/..., where the build puts the stand-ins' assets), so a mod's
 * file replaces the game's file of the same name, as a mod's pack does in the game.
 */
public final class ResourcePacks {
    /** The game's pack, lowest first; the mods' pack is on top of it. */
    public static final List<String> ROOTS = List.of("vanilla/", "");

    private ResourcePacks() {
    }

    /** The topmost file at assets/path, or null. */
    public static URL find(String path) {
        List<URL> found = findAll(path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Every file at assets/path, the game's first and the mods' last. */
    public static List<URL> findAll(String path) {
        List<URL> found = new ArrayList<>();
        for (String root : ROOTS) {
            URL url = loader().getResource(root + "assets/" + path);
            if (url != null) {
                found.add(url);
            }
        }
        return found;
    }

    /** The namespaces of every pack: the folders under assets/, in directories and jars. */
    public static List<String> namespaces() {
        TreeSet<String> names = new TreeSet<>();
        try {
            for (String root : ROOTS) {
                for (URL url : Collections.list(loader().getResources(root + "assets"))) {
                    if (url.getProtocol().equals("file")) {
                        File[] folders = new File(url.toURI()).listFiles(File::isDirectory);
                        for (File folder : folders == null ? new File[0] : folders) {
                            names.add(folder.getName());
                        }
                    } else if (url.openConnection() instanceof JarURLConnection jar) {
                        String prefix = jar.getEntryName() + "/";
                        jar.getJarFile().stream().map(entry -> entry.getName())
                                .filter(name -> name.startsWith(prefix) && name.indexOf('/', prefix.length()) > prefix.length())
                                .forEach(name -> names.add(name.substring(prefix.length(), name.indexOf('/', prefix.length()))));
                    }
                }
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot list the resource packs", failure);
        }
        return List.copyOf(names);
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ResourcePacks.class.getClassLoader();
    }
}
