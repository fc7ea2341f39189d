package com.lorvotix.elaris;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** A fresh game directory under target/ that outlives the test, for the config save at JVM exit. */
public final class TestGameDir {
    private TestGameDir() {
    }

    public static Path create(String name) throws IOException {
        Path dir = Path.of("target", "test-games", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }

    /** The value at path in the game directory's saved config/elaris-client.toml, read from the disk. */
    public static Object savedConfig(Path gameDir, String path) {
        try (CommentedFileConfig file = CommentedFileConfig.of(gameDir.resolve("config").resolve("elaris-client.toml"))) {
            file.load();
            return file.get(path);
        }
    }
}
