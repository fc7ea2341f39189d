package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

/**
 * Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a spec registered by a mod and
 * the TOML file under config/ that backs it.
 */
public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private record Stamp(FileTime modified, long size) {
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;
    private CommentedFileConfig data;
    /** The file as last read or written here; anything else on disk is an outside change. */
    private Stamp stamp;
    /** The file as the previous poll saw it: a change is read once it has held still for a poll. */
    private Stamp seen;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        ConfigTracker.INSTANCE.trackConfig(this);
    }

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** The file's path once loaded, else null. */
    public synchronized Path getFullPath() {
        return fullPath;
    }

    ModContainer getContainer() {
        return container;
    }

    synchronized boolean isLoaded() {
        return data != null;
    }

    /** Writes the config as it is in memory to its file. */
    public synchronized void save() {
        if (data == null) {
            throw new IllegalStateException("Config " + fileName + " is not loaded");
        }
        data.save();
        stamp = stamp();
    }

    /** Reads (creating it if missing) and corrects the file, then binds the spec to it. */
    synchronized void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        try {
            Files.createDirectories(fullPath.getParent());
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot create " + fullPath.getParent(), failure);
        }
        bind(read());
    }

    /**
     * Reads the file again if something other than save() changed it and the change has not moved
     * since the previous call; true when it did.
     */
    synchronized boolean reloadIfChanged() {
        Stamp current = stamp();
        Stamp previous = seen;
        seen = current;
        if (data == null || current == null || current.equals(stamp) || !current.equals(previous)) {
            return false;
        }
        CommentedFileConfig old = data;
        bind(read());
        old.close();
        return true;
    }

    private CommentedFileConfig read() {
        CommentedFileConfig file = CommentedFileConfig.builder(fullPath, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .onFileNotFound(FileNotFoundAction.CREATE_EMPTY)
                .writingMode(WritingMode.REPLACE)
                .build();
        // A file that does not parse is not retried until it changes again.
        stamp = stamp();
        file.load();
        if (spec.correct(file) > 0) {
            file.save();
        }
        stamp = stamp();
        return file;
    }

    private void bind(CommentedFileConfig file) {
        data = file;
        spec.bind(file, this::save);
    }

    private Stamp stamp() {
        try {
            BasicFileAttributes attributes = Files.readAttributes(fullPath, BasicFileAttributes.class);
            return new Stamp(attributes.lastModifiedTime(), attributes.size());
        } catch (NoSuchFileException missing) {
            return null;
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot read " + fullPath, failure);
        }
    }
}
