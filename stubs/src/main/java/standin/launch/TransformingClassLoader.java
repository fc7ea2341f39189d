package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the game launcher's transforming class loader (ModLauncher's TransformingClassLoader):
 * child-first for the game's, the stand-ins' and the mod's packages, whose classes it reads from the
 * parent's resources, runs through Mixin and defines; everything else comes from the parent.
 */
public final class TransformingClassLoader extends ClassLoader {
    private static final List<String> PACKAGES = List.of(
            "net.minecraft.", "com.mojang.", "net.minecraftforge.", "me.jellysquid.", "org.embeddedt.", "com.lorvotix.");

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent) {
        super("standin-transforming", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean transforms(String name) {
        for (String prefix : PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transforms(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                type = findClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = transforms(name) ? classBytes(getParent(), name) : null;
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        if (transformer == null) {
            throw new IllegalStateException("Mixin is not set up yet; cannot load " + name);
        }
        // Mixin refuses (throws for) the mod's mixin classes, except the loadable accessor interfaces.
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class file as the class path (or the JDK) holds it, or null. */
    static byte[] classBytes(ClassLoader from, String name) {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException failure) {
            return null;
        }
    }
}
